/*
 * Tells the trip server that this session stopped sharing its position. Runs on the service's
 * executor after the service stopped; a failure is dropped, as nothing is left to report it to.
 */
package unnamed;

import com.obsato.mifilial.TripLocationService;

import org.json.JSONObject;

public final class TripStopTask implements Runnable {
    public final TripLocationService service;
    public final String base;
    public final int tripId;
    public final String sessionId;
    public final String token;

    public TripStopTask(TripLocationService service, String base, int tripId, String sessionId, String token) {
        this.service = service;
        this.base = base;
        this.tripId = tripId;
        this.sessionId = sessionId;
        this.token = token;
    }

    @Override
    public final void run() {
        try {
            TripLocationService.postJson(base, "/trips/" + tripId + "/tracking/" + sessionId + "/stop", token, new JSONObject());
        } catch (Exception ignored) {
            // El servicio ya se detuvo; no hay a quién informar.
        }
    }
}
