/*
 * Starts the app under Robolectric, its host here, with the stub trip server of stubs/, and does
 * the UI's part: it sends a few calls on the app's channel and prints what the app answers.
 * Run it with: mvn -q test -Dtest=StartApp
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.obsato.mifilial.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import unnamed.ActivityBase.Reply;
import unnamed.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void send(MainActivity activity, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        activity.invokeMethod(MainActivity.APP_CHANNEL, new MethodCall(method, arguments), reply);
        System.out.println(method + " " + arguments + " -> " + reply);
    }

    @Test
    public void run() throws Exception {
        try (StubServer server = new StubServer(0)) {
            server.addTrip(7, "demo", "secret");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            send(activity, "startTracking", Map.of("trip_id", 7, "session_id", "demo", "token", "secret",
                    "base", "https://localhost:" + server.port(), "expiry", System.currentTimeMillis() + 3_600_000L));
            send(activity, "trackingStatus", Map.of());
            send(activity, "batteryStatus", Map.of());
            send(activity, "stopTracking", Map.of());
            send(activity, "trackingStatus", Map.of());
        }
    }
}
