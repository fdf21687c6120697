/*
 * Keeps the active trip's extras in the "mifilial_active_trip" preferences, so that a restarted
 * service or a resumed MainActivity can start the same trip again; stopTracking clears them.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obsato.mifilial.TripLocationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    private static final String PREFERENCES = "mifilial_active_trip";

    private FileUtils() {
    }

    public static void saveTripIntent(Context context, Intent intent) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("trip_id", intent.getIntExtra("trip_id", 0))
                .putString("session_id", intent.getStringExtra("session_id"))
                .putString("token", intent.getStringExtra("token"))
                .putString("base", intent.getStringExtra("base"))
                .putLong("expiry", intent.getLongExtra("expiry", 0L))
                .commit();
    }

    /**
     * An intent for TripLocationService with the saved trip's extras, or null when none is saved.
     * A saved trip whose expiry has passed is cleared and gives null too.
     */
    public static Intent loadTripIntent(Context context) {
        SharedPreferences saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!saved.contains("trip_id")) return null;
        if (saved.getLong("expiry", 0L) <= System.currentTimeMillis()) {
            saved.edit().clear().commit();
            return null;
        }
        return new Intent(context, TripLocationService.class)
                .putExtra("trip_id", saved.getInt("trip_id", 0))
                .putExtra("session_id", saved.getString("session_id", null))
                .putExtra("token", saved.getString("token", null))
                .putExtra("base", saved.getString("base", null))
                .putExtra("expiry", saved.getLong("expiry", 0L));
    }

    public static void writeText(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(Encodings.TEXT_CHARSET));
        }
    }
}
