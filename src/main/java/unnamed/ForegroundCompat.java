package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * Starts a foreground service of type location (API 29 and later), with the same notification id
 * as the older path.
 */
public final class ForegroundCompat {

    private ForegroundCompat() {
    }

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(1800, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
