/*
 * The LocationRequest of API 31 and later, matching the older path's 5000 ms and 0 m.
 */
package unnamed;

import android.location.LocationRequest;

public final class LocationRequests {

    private static final long INTERVAL_MILLIS = 5000L;

    private LocationRequests() {
    }

    /**
     * Called before the LocationRequest.Builder API (API 31 and later) is used; nothing to prepare.
     */
    public static void prepare() {
    }

    public static LocationRequest.Builder newBuilder() {
        return new LocationRequest.Builder(INTERVAL_MILLIS);
    }

    public static LocationRequest.Builder withQuality(LocationRequest.Builder builder) {
        return builder.setQuality(LocationRequest.QUALITY_HIGH_ACCURACY);
    }

    public static LocationRequest.Builder withMinInterval(LocationRequest.Builder builder) {
        return builder.setMinUpdateIntervalMillis(INTERVAL_MILLIS);
    }

    public static LocationRequest.Builder withMaxDelay(LocationRequest.Builder builder) {
        // No batching: each fix is delivered as it comes.
        return builder.setMaxUpdateDelayMillis(0L);
    }
}
