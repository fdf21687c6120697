package unnamed;

/**
 * Answers the calls that arrive on one method channel.
 */
public interface MethodHandler {
    void onMethodCall(MethodCall call, UpdateCallback result);
}
