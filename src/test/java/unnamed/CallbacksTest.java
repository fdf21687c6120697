/*
 * Drives CallbackHandler directly by constructing it with an integer kind and a target, then
 * checking which target method each kind calls and with what. task() builds TaskHandle instances
 * with a chosen success flag, result and exception. settingsCheck() sends one through kind 3 into
 * a fresh Reply. Calls on sinks and sources append to the got list, and the assertions check both
 * its contents and their order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import unnamed.ActivityBase.Reply;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    /**
     * JUnit creates a new instance per test, so this list starts empty in each test.
     */
    private final List<Object> got = new ArrayList<>();

    private static TaskHandle task(boolean successful, Object result, Exception exception) {
        return new TaskHandle() {
            public boolean isSuccessful() {
                return successful;
            }

            public Object getResult() {
                return result;
            }

            public Exception getException() {
                return exception;
            }
        };
    }

    /**
     * Kind 3 wraps the reply in a PluginHolder and answers it from the task, setting result for a
     * usable task and errorCode otherwise.
     */
    private static Reply settingsCheck(TaskHandle task) {
        Reply reply = new Reply();
        new CallbackHandler(3, new PluginHolder(reply)).onComplete(task);
        return reply;
    }

    @Test
    public void locationCallbacks() {
        LocationSink sink = new LocationSink() {
            public void onLocation(Location location) {
                got.add(location);
            }

            public void onError(int code) {
                got.add(code);
            }
        };
        Location location = new Location("gps");
        new CallbackHandler(0, sink).onValue(location);
        // A failure given to kind 0 reaches the sink as onError(2), which shows up as 2 in got.
        new CallbackHandler(0, sink).onFailure(new Exception());
        Uploader uploader = new Uploader() {
            public void requestUpdates(Object options) {
                got.add(options);
            }
        };
        uploader.options = "options";
        // Kind 4 with an Uploader answers a location by calling requestUpdates with the uploader's
        // own options field.
        new CallbackHandler(4, uploader).onValue(location);
        assertEquals(List.of(location, 2, "options"), got);
        // The result is true when either connection flag is set, and false when both are clear or
        // LocationData holds no flags. A failed task, or a successful task with a null result,
        // yields the kind-3 error code instead.
        assertEquals(true, settingsCheck(task(true, new LocationData(new ConnectionFlags(true, false)), null)).result);
        assertEquals(true, settingsCheck(task(true, new LocationData(new ConnectionFlags(false, true)), null)).result);
        assertEquals(false, settingsCheck(task(true, new LocationData(new ConnectionFlags(false, false)), null)).result);
        assertEquals(false, settingsCheck(task(true, new LocationData(null), null)).result);
        assertEquals(SchemaBuilder.errorCode(3), settingsCheck(task(false, null, null)).errorCode);
        assertEquals(SchemaBuilder.errorCode(3), settingsCheck(task(true, null, null)).errorCode);
    }

    @Test
    public void taskBridges() {
        // Kind 1 completes the source in three ways: with the task's value on success, with an
        // ErrorResult holding the task's exception on failure, and with an ErrorResult whose
        // exception reads Unknown error when a failed task carries none.
        CompletionSource source = result -> got.add(result.value);
        Exception failure = new Exception("failed");
        new CallbackHandler(1, source).onComplete(task(true, "value", null));
        new CallbackHandler(1, source).onComplete(task(false, null, failure));
        new CallbackHandler(1, source).onComplete(task(false, null, null));
        assertEquals("value", got.get(0));
        assertSame(failure, ((ErrorResult) got.get(1)).exception);
        assertEquals("Unknown error", ((ErrorResult) got.get(2)).exception.getMessage());

        // IntentTracker.hold acquires a wake lock tied to the intent, and kind 13 completing on
        // that intent releases it.
        Intent intent = IntentTracker.hold(RuntimeEnvironment.getApplication(), new Intent());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        new CallbackHandler(13, intent).onComplete(null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        ServiceHolder holder = new ServiceHolder();
        // Kind 14 marks the holder's completion as successful even though onComplete receives
        // null.
        new CallbackHandler(14, holder).onComplete(null);
        assertTrue(holder.completion.isSuccessful());

        // The one-hour delay keeps the future pending, so the test can observe that kind 0
        // completion cancels it.
        ScheduledFuture<?> future = Executors.newSingleThreadScheduledExecutor().schedule(() -> { }, 1, TimeUnit.HOURS);
        new CallbackHandler(0, future).onComplete(null);
        assertTrue(future.isCancelled());
    }

    @Test
    public void keyEventReplies() throws Exception {
        // An outer kind-0 handler wraps an inner one around the KeyEventHandler. Each reply is
        // reduced to its handled flag, and a missing key or null JSON gives false.
        CallbackHandler handler = new CallbackHandler(0, new CallbackHandler(0, (KeyEventHandler) got::add));
        handler.onKeyEventReply(new JSONObject("{\"handled\":true}"));
        handler.onKeyEventReply(new JSONObject("{\"handled\":false}"));
        handler.onKeyEventReply(new JSONObject("{}"));
        handler.onKeyEventReply(null);
        assertEquals(List.of(true, false, false, false), got);
    }
}
