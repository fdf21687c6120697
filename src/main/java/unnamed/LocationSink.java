package unnamed;

import android.location.Location;

/**
 * Receives positions, or the code of the error that kept one from coming.
 */
public interface LocationSink {
    void onLocation(Location location);

    void onError(int code);
}
