/*
 * Stand-in for the embedded UI engine's activity, which is not rebuilt here. It is a plain
 * Activity that, once created, lets the subclass register its channels (configureChannels), keeps
 * one MethodHandler per channel name, and lets a caller do the UI's part: invokeMethod sends a call
 * on a named channel and the answer comes through the given UpdateCallback. The EventSink of a
 * channel keeps what the app sends on it, for the UI's side to read through sentEvents.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ActivityBase extends Activity {

    private final Map<String, MethodHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /**
     * Where the subclass registers its handlers and event channels.
     */
    public void configureChannels() {
    }

    public final void setMethodHandler(String channel, MethodHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * The UI's call; a channel without a handler answers notImplemented.
     */
    public final void invokeMethod(String channel, MethodCall call, UpdateCallback reply) {
        MethodHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    /**
     * The app's side of a channel to the UI; the UI takes each call and answers it with null.
     */
    public final EventSink eventSink(String channel) {
        List<MethodCall> calls = sentEvents(channel);
        return (method, arguments, callback) -> {
            calls.add(new MethodCall(method, (Map) arguments));
            if (callback != null) callback.success(null);
        };
    }

    public final List<MethodCall> sentEvents(String channel) {
        return sent.computeIfAbsent(channel, name -> new ArrayList<>());
    }

    /**
     * A reply that keeps how it was answered, for the UI's side to read.
     */
    public static final class Reply implements UpdateCallback {
        public volatile boolean answered;
        public volatile Object result;
        public volatile String errorCode;

        @Override
        public void success(Object result) {
            this.result = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.errorCode = code;
            this.result = message;
            answered = true;
        }

        @Override
        public void notImplemented() {
            this.errorCode = "notImplemented";
            answered = true;
        }

        @Override
        public String toString() {
            return !answered ? "(no answer yet)" : errorCode != null ? "error " + errorCode + ": " + result : String.valueOf(result);
        }
    }
}
