/*
 * Posted to the service's main-thread handler when the server refuses a session (401, 403, 404 or
 * 410). Kind 14: if that session is still the service's, the trip ends for good: the saved trip is
 * cleared, so it is not restored, and the service stops. A refusal for an older session is
 * ignored.
 */
package unnamed;

import android.content.Context;

import com.obsato.mifilial.TripLocationService;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final String sessionId;
    public final TripLocationService service;

    public TaskRunnable(int kind, String sessionId, TripLocationService service) {
        this.kind = kind;
        this.sessionId = sessionId;
        this.service = service;
    }

    @Override
    public final void run() {
        if (!Checks.areEqual(sessionId, service.sessionId)) return;
        service.getSharedPreferences("mifilial_active_trip", Context.MODE_PRIVATE).edit().clear().commit();
        service.stopSelf();
    }
}
