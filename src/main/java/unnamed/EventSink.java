package unnamed;

/**
 * Sends a call from the app to the UI; the reply, when wanted, comes through the callback.
 */
public interface EventSink {
    void send(String method, Object arguments, UpdateCallback callback);
}
