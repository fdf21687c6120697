/*
 * Posts one location payload to the trip's tracking endpoint and folds the result into the static
 * TripLocationService.trackingState map. Authorization and gone or missing responses are handed to
 * the service's handler. Other outcomes update the state only while this task's session is still
 * the service's active session. The finally block always clears the service's sampling flag,
 * whatever the outcome, so the next sample can start.
 */
package unnamed;

import android.location.Location;
import android.os.SystemClock;

import com.obsato.mifilial.TripLocationService;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends one position of a trip and records the outcome in the shared tracking state.
 */
public final class PositionUploadTask implements Runnable {
  public final TripLocationService service;
  public final String base;
  public final int tripId;
  public final String sessionId;
  public final String token;
  public final JSONObject payload;
  public final Location location;

  public PositionUploadTask(TripLocationService service, String base, int tripId, String sessionId, String token, JSONObject payload, Location location) {
    this.service = service;
    this.base = base;
    this.tripId = tripId;
    this.sessionId = sessionId;
    this.token = token;
    this.payload = payload;
    this.location = location;
  }

  @Override
  public final void run() {
    try {
      // For example, tripId 7 and session "abc" give /trips/7/tracking/abc/position.
      String endpoint = "/trips/" + tripId + "/tracking/" + sessionId + "/position";
      int status = TripLocationService.postJson(base, endpoint, token, payload);

      // Statuses 401, 403, 404 and 410 post a TaskRunnable carrying this session to the service
      // handler and return without touching trackingState; the finally block still clears
      // sampling.
      if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN || status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE) {
        service.handler.post(new TaskRunnable(14, sessionId, service));
        return;
      }

      // This check comes after the status check, so rejections are still reported for a session
      // that has since been replaced.
      if (!Checks.areEqual(sessionId, service.sessionId)) return; // only the active session updates the state

      // Any 2xx counts as success. lastUploadTime uses the monotonic elapsedRealtime clock, while
      // last_sent stores wall-clock millis. The error entry is null at 60 metres or better, so 25
      // m gives null and 80 m gives the approximate-location message.
      if (200 <= status && status < 300) {
        service.lastUploadTime = SystemClock.elapsedRealtime();
        TripLocationService.trackingState = MapUtils.plus(TripLocationService.trackingState, MapUtils.mapOf(new KeyValue("last_sent", System.currentTimeMillis()), new KeyValue("accuracy", (double) location.getAccuracy()), new KeyValue("error", location.getAccuracy() > 60f ? "Ubicación aproximada. Mejorando precisión automáticamente." : null)));
      } else {
        // Other statuses, such as 500, record a retry message and leave last_sent and accuracy as
        // they were.
        Map error = Collections.singletonMap("error", "Sin conexión con la filial. Reintentando automáticamente.");
        TripLocationService.trackingState = MapUtils.plus(TripLocationService.trackingState, error);
      }
    } catch (Exception e) {
      // A thrown exception from the request records a different message from a bad status, again
      // only for the active session.
      if (!Checks.areEqual(sessionId, service.sessionId)) return;
      Map error = Collections.singletonMap("error", "Sin conexión. La ubicación se actualizará al recuperar señal.");
      TripLocationService.trackingState = MapUtils.plus(TripLocationService.trackingState, error);
    } finally {
      service.sampling.set(false);
    }
  }
}
