package unnamed;

import android.util.Log;

public final class NullChecks {

    private NullChecks() {
    }

    /**
     * Reports a null where none is allowed; the caller throws.
     */
    public static void reportNull(String message) {
        Log.e("NullChecks", message);
    }
}
