/*
 * The app update's files and shared state: the update is downloaded into downloadDir() (the
 * FileProvider's "updates" path), kept as apkFile() with metadataFile() beside it, and installed
 * from there. One download at a time runs on the single executor, claimed through downloading.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateManager {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by the "download" call that starts a download, and cleared by its task on any outcome.
     */
    public static final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Received and total bytes of the latest download; reassigned, never edited.
     */
    public static volatile Map progress = MapUtils.mapOf(new KeyValue("received", 0L), new KeyValue("total", 0L));

    public final Activity activity;
    public final Context context;

    public UpdateManager(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    public File downloadDir() {
        File dir = new File(context.getCacheDir(), "updates");
        dir.mkdirs();
        return dir;
    }

    public File apkFile() {
        return new File(downloadDir(), "update.apk");
    }

    public File metadataFile() {
        return new File(downloadDir(), "update.json");
    }
}
