/*
 * Drives a trip from the app channel's startTracking call through TripLocationService, against a
 * local stub server that knows trip 7 with sessions s1 to s7 and token tok. Each test builds the
 * service from the intent that the activity queued. It then checks the foreground notice, the
 * location requests, the posts the server received, and the static trackingState map that
 * trackingStatus reports. The upload helper runs a PositionUploadTask on the test thread and idles
 * the main looper, so that its outcome is applied before asserting. Fix filters, refusals,
 * stopping and recovery of a saved trip are driven by calling the service's methods directly.
 */
package com.obsato.mifilial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.view.WindowManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.StubServer;
import unnamed.FileUtils;
import unnamed.PositionUploadTask;

@RunWith(RobolectricTestRunner.class)
public class TripTrackingTest extends AppTest {
    /**
     * One hour: trips expire this long after start, and tests move expiryMillis by it.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * A minimal body with latitude and longitude; unlike an empty body, it leads to a success.
     */
    private static final JSONObject POSITION = new JSONObject(Map.of("latitude", 1, "longitude", 2));
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(0);
        // Sessions s1 to s7 of trip 7, all with token tok; tests send a wrong token to get a
        // refusal.
        for (int i = 1; i <= 7; i++) server.addTrip(7, "s" + i, "tok");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    private static String base() {
        // An https base; badExtrasStopTheService shows that an http base makes the service stop.
        return "https://localhost:" + server.port();
    }

    private static Map state() {
        return TripLocationService.trackingState;
    }

    private Map<String, Object> trip(String session) {
        // The extras the activity hands to the service; the expiry lies an hour ahead, so the trip
        // is live.
        return map("trip_id", 7, "session_id", session, "token", "tok", "base", base(), "expiry", System.currentTimeMillis() + HOUR);
    }

    private TripLocationService start(Map<String, Object> trip) {
        grantLocation();
        assertEquals(true, call(MainActivity.APP_CHANNEL, "startTracking", trip).result);
        // startTracking answers true and queues a service intent; the service is built from that
        // intent and gets one start command.
        return Robolectric.buildService(TripLocationService.class, nextStartedService()).create().startCommand(0, 1).get();
    }

    private TripLocationService startTrip(String session) {
        return start(trip(session));
    }

    /** Runs one upload as the service's executor would, then what it posts to the main thread. */
    private static void upload(TripLocationService service, String base, String session, String token, JSONObject body) {
        // Trip 7 and a fresh fix of accuracy 25, which is where the state's accuracy of 25.0 after
        // a success comes from.
        new PositionUploadTask(service, base, 7, session, token, body, fix(1, 2, 25f, 0)).run();
        // The task posts its outcome to the main thread, and idling applies it before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> paths() {
        // The server is shared by the whole class, so these are the paths of every post since it
        // started, in order.
        return server.received.stream().map(post -> post.path).toList();
    }

    @Test
    public void startTrackingRunsTheServiceInTheForeground() {
        TripLocationService service = startTrip("s1");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notice's first action is Pausar, and a tap on it opens MainActivity.
        assertEquals("Pausar", notification.actions[0].title);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A wake lock is held, and each of the two providers has exactly one location request.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(service.locationManager).getLocationRequests("gps").size());
        assertEquals(1, shadowOf(service.locationManager).getLocationRequests("network").size());
        // trackingStatus reports the active trip with the service's expiry.
        assertEquals(Map.of("active", true, "trip_id", 7, "session_id", "s1", "expiry", service.expiryMillis), app("trackingStatus").result);
    }

    @Test
    public void badExtrasStopTheService() {
        // Each change makes the extras invalid: no trip id, a non-https base, or an expiry of 1 ms
        // after the epoch, long past.
        Object[][] changes = {{"trip_id", null}, {"base", "http://x"}, {"expiry", 1L}};
        for (Object[] change : changes) {
            Map<String, Object> trip = trip("s");
            trip.put((String) change[0], change[1]);
            assertTrue(shadowOf(start(trip)).isStoppedBySelf());
            // A refused start leaves no saved trip to recover.
            assertNull(FileUtils.loadTripIntent(app));
        }
    }

    @Test
    public void anAcceptedFixIsShared() throws Exception {
        TripLocationService service = startTrip("s2");
        // Five seconds pass first; the filter test shows that a fix too soon after the last sample
        // is not sampled.
        advance(5_000);
        shadowOf(service.locationManager).simulateLocation(fix(-34.6, -58.4, 80f, 0));
        // The upload runs off the main thread; last_sent appears in the state once its success is
        // applied.
        await(() -> state().containsKey("last_sent"));
        // The first post to this session's position path, found by its index in the shared path
        // list.
        StubServer.Received post = server.received.get(paths().indexOf("/trips/7/tracking/s2/position"));
        assertEquals("tok", post.token);
        JSONObject body = new JSONObject(post.body);
        assertEquals(-34.6, body.getDouble("latitude"), 0);
        assertEquals(-58.4, body.getDouble("longitude"), 0);
        assertEquals(80.0, body.getDouble("accuracy"), 0);
        // sampled_at is ISO-8601 in UTC, with milliseconds and a Z suffix.
        assertTrue(body.getString("sampled_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals(80.0, state().get("accuracy"));
        // An accuracy of 80 is still sent, but the state carries the approximate-location message.
        assertEquals("Ubicación aproximada. Mejorando precisión automáticamente.", state().get("error"));
    }

    @Test
    public void eachUploadOutcomeSetsItsState() {
        TripLocationService service = startTrip("s3");
        upload(service, base(), "s3", "tok", POSITION);
        // A success clears the error and records the fix's accuracy.
        assertNull(state().get("error"));
        assertEquals(25.0, state().get("accuracy"));
        upload(service, base(), "s3", "tok", new JSONObject());
        // A body the server rejects gives the message about the connection with the filial.
        assertEquals("Sin conexión con la filial. Reintentando automáticamente.", state().get("error"));
        // Nothing listens on port 1 here, so the connection fails and the no-signal message is
        // set.
        upload(service, "https://localhost:1", "s3", "tok", POSITION);
        assertEquals("Sin conexión. La ubicación se actualizará al recuperar señal.", state().get("error"));
        Map before = state();
        upload(service, base(), "s4", "tok", POSITION);
        // An outcome for a session other than the service's leaves the very same state map in
        // place.
        assertSame(before, state());
        // After each outcome, sampling is released.
        assertFalse(service.sampling.get());
    }

    @Test
    public void theFiltersDropBadFixes() throws Exception {
        TripLocationService service = startTrip("s4");
        advance(5_000);
        // A fix 130 seconds old is dropped.
        service.onLocationChanged(fix(1, 1, 10f, 130_000L));
        service.expiryMillis = System.currentTimeMillis();
        // With the expiry at now, a fresh fix is dropped; the expiry is then moved an hour ahead
        // again.
        service.onLocationChanged(fix(1, 1, 10f, 0));
        service.expiryMillis += HOUR;
        // Neither of those fixes started a sample.
        assertFalse(service.sampling.get());
        service.sampling.set(true);
        service.onLocationChanged(fix(1, 1, 10f, 0));
        service.sampling.set(false);
        // While a sample is in progress a new fix is ignored, so lastSampleTime stays 0.
        assertEquals(0L, service.lastSampleTime);
        service.onLocationChanged(fix(1, 1, 6_000f, 0));
        // An accuracy of 6,000 is too coarse: the fix is not sent, and the state asks the user to
        // check the GPS.
        assertEquals("Buscando ubicación. Revisá que el GPS esté activado.", state().get("error"));
        long claimed = service.lastSampleTime;
        service.onLocationChanged(fix(1, 1, 10f, 0));
        // A good fix right after that is too soon and leaves lastSampleTime unchanged.
        assertEquals(claimed, service.lastSampleTime);
        advance(5_000);
        service.lastLocation = fix(1, 1, 10f, 10_000L);
        service.onLocationChanged(fix(1, 2, 10f, 0));
        assertFalse(service.sampling.get());
        // A one-degree move in the ten seconds since lastLocation is dropped, and lastLocation
        // keeps longitude 1.
        assertEquals(1.0, service.lastLocation.getLongitude(), 0);
        advance(5_000);
        service.onLocationChanged(fix(1, 1.001, 10f, 0));
        // A 0.001-degree move five seconds later starts a sample, and the test then waits for it
        // to finish.
        assertTrue(service.sampling.get());
        await(() -> !service.sampling.get());
    }

    @Test
    public void stopTrackingAndPausarEndTheTrip() throws Exception {
        TripLocationService service = startTrip("s5");
        assertTrue(app("stopTracking").answered);
        // stopTracking resets the state, asks the service to stop and clears the saved trip.
        assertEquals(Map.of("active", false), state());
        assertEquals(TripLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(FileUtils.loadTripIntent(app));
        Intent pausar = shadowOf(shadowOf(service).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        // The Pausar action's intent, delivered as a start command, makes the service stop itself.
        service.onStartCommand(pausar, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The stop notice is posted off the main thread after the service stops.
        await(() -> paths().contains("/trips/7/tracking/s5/stop"));
    }

    @Test
    public void aSavedTripIsRecovered() {
        startTrip("s6");
        // The state is reset as if no trip were running, so only the saved trip is left.
        TripLocationService.trackingState = Map.of("active", false);
        Map recovered = (Map) app("recoverTracking").result;
        assertEquals("Reconectando el recorrido automáticamente…", recovered.get("error"));
        // recoverTracking answers with the reconnecting message and restarts the service for the
        // saved session.
        assertEquals("s6", nextStartedService().getStringExtra("session_id"));
        TripLocationService.trackingState = Map.of("active", false);
        shadowOf(app).denyPermissions(LOCATION);
        controller.pause().resume();
        // Without location permission, resuming the activity does not restart the service.
        assertNull(nextStartedService());
        grantLocation();
        controller.pause().resume();
        assertEquals("s6", nextStartedService().getStringExtra("session_id"));
        TripLocationService restarted = Robolectric.buildService(TripLocationService.class).create().get();
        // A start command with a null intent makes the service load the saved trip and become
        // active.
        restarted.onStartCommand(null, 0, 1);
        assertEquals("s6", restarted.sessionId);
        assertEquals(true, state().get("active"));
        // The saved trip's expiry is set to long past.
        FileUtils.saveTripIntent(app, FileUtils.loadTripIntent(app).putExtra("expiry", 1L));
        TripLocationService.trackingState = Map.of("active", false);
        controller.pause().resume();
        // An expired saved trip is not restarted: the state stays inactive, the screen is no
        // longer kept on, and the saved trip is cleared.
        assertNull(nextStartedService());
        assertEquals(Map.of("active", false), state());
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(app.getSharedPreferences("mifilial_active_trip", 0).getAll().isEmpty());
    }

    @Test
    public void aRefusedSessionEndsTheTripOnlyWhileItIsActive() {
        TripLocationService service = startTrip("s7");
        upload(service, base(), "old", "tok", POSITION);
        // A refusal for a session that is not the service's is ignored.
        assertFalse(shadowOf(service).isStoppedBySelf());
        upload(service, base(), "s7", "wrong", POSITION);
        // A wrong token for the current session ends the trip and clears the saved trip.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(FileUtils.loadTripIntent(app));
    }

    @Test
    public void theWatchdogRegistersAgainAndEndsAnExpiredTrip() {
        TripLocationService service = startTrip("s1");
        long requested = service.requestStartTime;
        advance(30_000);
        // After 30 seconds the location requests have not been registered again.
        assertEquals(requested, service.requestStartTime);
        advance(30_000);
        // By 60 seconds they have, which moves requestStartTime forward.
        assertTrue(service.requestStartTime > requested);
        service.expiryMillis = System.currentTimeMillis();
        advance(15_000);
        // With the expiry at now, 15 more seconds are enough for the trip to end.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(FileUtils.loadTripIntent(app));
    }

    @Test
    public void providerAndPermissionProblemsMergeTheirMessage() {
        TripLocationService service = startTrip("s1");
        service.onProviderDisabled("gps");
        // A disabled provider and its return each set their own message.
        assertEquals("Esperando señal GPS. La reconexión es automática.", state().get("error"));
        service.onProviderEnabled("gps");
        assertEquals("Recuperando señal GPS automáticamente…", state().get("error"));
        // A LocationManager whose every request throws, so that registering reaches the
        // provider-failure message.
        service.locationManager = new LocationManager(app, new ILocationManager.Default()) {
            public List<String> getAllProviders() {
                return List.of("gps", "network");
            }

            public void requestLocationUpdates(String provider, LocationRequest request, Executor executor, LocationListener listener) {
                throw new IllegalStateException("provider failed");
            }
        };
        service.startLocationUpdates();
        assertEquals("Buscando señal GPS. Se reintentará automáticamente.", state().get("error"));
        shadowOf(app).denyPermissions(LOCATION);
        service.startLocationUpdates();
        // Missing permission sets its own message.
        assertEquals("Falta permiso de ubicación. Habilitalo desde Ajustes.", state().get("error"));
        // These problems change only the error; the session stays in the state.
        assertEquals("s1", state().get("session_id"));
    }
}
