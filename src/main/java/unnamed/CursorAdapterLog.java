/*
 * Writes debug messages to the Android log under the tag CursorAdapter.
 */
package unnamed;

import android.util.Log;

public final class CursorAdapterLog {

    private CursorAdapterLog() {
    }

    public static void debug(String message) {
        Log.d("CursorAdapter", message);
    }
}
