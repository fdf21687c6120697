/*
 * Base for the app's Robolectric tests. Before each test it resets the service's static tracking
 * state and builds MainActivity through setup. Subclasses then send method calls on the activity's
 * channels and read the Reply. Helpers grant location permission with providers on, build location
 * fixes of a given age, and drive the main looper, either by polling a condition or by advancing
 * its clock. Work that other threads post to the main looper runs only when a helper idles it.
 */
package com.obsato.mifilial;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import unnamed.ActivityBase.Reply;
import unnamed.MethodCall;

/**
 * MainActivity created as the app starts it, and the UI's side of its channels.
 */
public abstract class AppTest {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void createActivity() {
        app = RuntimeEnvironment.getApplication();
        // The tracking state is static and outlives a test, so each test starts from an inactive
        // state rather than from what the previous test left.
        TripLocationService.trackingState = Map.of("active", false);
        // setup runs create, start and resume, so the activity is in the state it has after
        // launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Fine and coarse location, which tests grant or deny together.
     */
    protected static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    protected void grantLocation() {
        // Granting the permissions is not enough: the location switch and both the gps and network
        // providers are turned on as well.
        shadowOf(app).grantPermissions(LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled("gps", true);
        locations.setProviderEnabled("network", true);
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException. A
        // LinkedHashMap keeps insertion order and, unlike Map.of, accepts null values, so tests
        // can pass null arguments.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    protected Reply call(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        // The Reply records whatever the handler answers; a handler that answers later leaves
        // answered false when this returns.
        activity.invokeMethod(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    protected Reply app(String method, Object... arguments) {
        return call(MainActivity.APP_CHANNEL, method, map(arguments));
    }

    /** Waits for work on other threads, running what they post to the main thread. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds in all, and idles the main looper after
        // each poll so that posted callbacks can make the condition true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    protected static void advance(long millis) {
        // Moves the looper clock forward and runs delayed messages that fall due; for example,
        // advance(5_000) runs anything posted for up to 5 seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static Location fix(double latitude, double longitude, float accuracy, long ageMillis) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The wall time is set ageMillis in the past, so an age of 130_000 gives a fix 130 seconds
        // old, while the elapsed realtime is set to now.
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    protected Intent nextStartedService() {
        // Pops the next queued startService intent, or returns null when none is left.
        return shadowOf(app).getNextStartedService();
    }
}
