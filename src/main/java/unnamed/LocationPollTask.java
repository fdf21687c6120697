/*
 * The service's main-thread watchdog (kind 4). Past the trip's expiry it ends the trip. When no
 * fix has come for a while since the updates were requested or since the last fix, it registers
 * the updates again. Then it runs again after a pause.
 */
package unnamed;

import android.os.SystemClock;

import com.obsato.mifilial.TripLocationService;

public final class LocationPollTask implements Runnable {

    public static final long POLL_MILLIS = 15_000L;
    public static final long SILENCE_MILLIS = 45_000L;

    public final int kind;
    public final TripLocationService service;

    public LocationPollTask(int kind, TripLocationService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        if (System.currentTimeMillis() >= service.expiryMillis) {
            service.stopTracking();
            return;
        }
        long lastHeard = Math.max(service.requestStartTime, service.lastFixTimeMs);
        if (SystemClock.elapsedRealtime() - lastHeard >= SILENCE_MILLIS) {
            service.startLocationUpdates();
        }
        service.handler.postDelayed(this, POLL_MILLIS);
    }
}
