/*
 * Downloads an update APK on a background thread and keeps it only if every check passes. run
 * first checks the URL, the hash format, the size range and that the announced build is newer than
 * the installed one. It then streams the body into update.part while counting bytes and hashing
 * them, and checks the exact size and the SHA-256. Next it checks the archive's package name and
 * version code, renames the part file to the updater's APK file and writes a JSON record of build
 * and hash. The callback is posted to the main thread with 0 on success, or with 1 after all three
 * files are deleted.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ApkDownloadTask implements Runnable {

    public final String url;
    /**
     * Expected digest as hex; it must be exactly 64 hex digits and is compared ignoring case.
     */
    public final String sha256;
    public final long build;
    /**
     * Exact expected byte count, accepted only from 1 to 314572800 inclusive.
     */
    public final long fileSize;
    public final UpdateCallback callback;
    public final UpdateManager updater;

    public ApkDownloadTask(final UpdateManager updater, final String url, final String sha256, final long build, final long fileSize, final UpdateCallback callback) {
        this.updater = updater;
        this.url = url;
        this.sha256 = sha256;
        this.build = build;
        this.fileSize = fileSize;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Callbacks are posted through the main looper, so they run on the UI thread whatever
        // thread runs this task.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Bytes land in this part file and reach the real APK name only after every check passes.
        final File file = new File(this.updater.downloadDir(), "update.part");
        // The outer finally clears the downloading flag on every exit, including Errors that the
        // Exception handler below does not catch.
        try {
            try {
                final URL url = new URL(this.url);

                // Only an HTTPS download of an .apk below /downloads/ on the update host is accepted
                if (!(Checks.areEqual(url.getProtocol(), "https") && Checks.areEqual(url.getHost(), "updates.example") && Lists.listOf(new Integer[]{-1, 443}).contains(url.getPort()) && url.getUserInfo() == null)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!url.getPath().startsWith("/downloads/")) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!(url.getPath().endsWith(".apk") && url.getQuery() == null && url.getRef() == null)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // matches() needs the whole string to fit, so 63 or 65 hex digits fail.
                if (!Pattern.compile("[0-9a-fA-F]{64}").matcher(this.sha256).matches()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                final PackageInfo config = this.updater.context.getPackageManager().getPackageInfo(this.updater.context.getPackageName(), 0);
                final long installedBuild = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? config.getLongVersionCode() : config.versionCode;
                // An equal build is rejected; fileSize 0 and 314572801 both fail the range.
                if (!(this.build > installedBuild && this.fileSize >= 1L && this.fileSize < 314572801L)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                // The old APK and metadata are deleted before any new bytes are written, so a
                // failure from here on leaves none of the three files.
                this.updater.apkFile().delete();
                this.updater.metadataFile().delete();
                file.delete();
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    // Redirects are not followed, so a 3xx answer fails the 200 check instead of
                    // fetching from another location.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    if (connection.getResponseCode() != 200) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // An unknown length reports -1 and fails, because fileSize is at least 1.
                    if (connection.getContentLengthLong() != this.fileSize) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

                    long downloaded = 0L;
                    UpdateManager.progress = MapUtils.mapOf(new KeyValue("received", 0L), new KeyValue("total", this.fileSize));
                    final InputStream stream = connection.getInputStream();
                    try {
                        final FileOutputStream out = new FileOutputStream(file);
                        try {
                            final byte[] byteArray = new byte[65536];
                            int bytesRead;
                            while ((bytesRead = stream.read(byteArray)) >= 0) {
                                downloaded += bytesRead;
                                // The check comes before the hash and the write. With fileSize
                                // 1000 and two reads of 600, the second read makes 1200 and aborts
                                // before that chunk is stored.
                                if (downloaded > this.fileSize) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                messageDigest.update(byteArray, 0, bytesRead);
                                out.write(byteArray, 0, bytesRead);
                                UpdateManager.progress = MapUtils.mapOf(new KeyValue("received", downloaded), new KeyValue("total", this.fileSize));
                            }
                        } catch (final Throwable t) {
                            // closeFinally closes the stream while keeping t as the failure, and t
                            // is then rethrown to the outer handler.
                            Checks.closeFinally(out, t);
                            throw t;
                        }
                        out.close();
                    } catch (final Throwable t) {
                        Checks.closeFinally(stream, t);
                        throw t;
                    }
                    stream.close();

                    // Catches a short body, for example a stream that ends at 900 of 1000 bytes.
                    if (downloaded != this.fileSize) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    final String actualSha256 = ByteArrays.joinToString(messageDigest.digest(), "", new ByteFormatter(0), 30);
                    if (!actualSha256.equalsIgnoreCase(this.sha256)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }
                finally {
                    // Runs on failure as well, so the connection is released before the archive
                    // checks or the cleanup.
                    connection.disconnect();
                }

                // The downloaded archive must be this app at exactly the announced build
                final PackageInfo archiveInfo = this.updater.context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
                if (archiveInfo == null || !Checks.areEqual(archiveInfo.packageName, this.updater.context.getPackageName())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode) != this.build) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // renameTo reports failure by returning false rather than throwing, so it is
                // turned into an exception here.
                if (!file.renameTo(this.updater.apkFile())) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                final String metadata = new JSONObject().put("build", this.build).put("sha256", this.sha256).toString();
                FileUtils.writeText(this.updater.metadataFile(), metadata);
                mainHandler.post(new CallbackTask(this.callback, 0));
            } catch (final Exception e) {
                file.delete();
                this.updater.apkFile().delete();
                this.updater.metadataFile().delete();
                mainHandler.post(new CallbackTask(this.callback, 1));
            }
        }
        finally {
            // Reset on every exit so that a later download is not blocked.
            UpdateManager.downloading.set(false);
        }
    }
}
