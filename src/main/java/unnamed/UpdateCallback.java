package unnamed;

/**
 * The reply to one method call; exactly one of its methods is called.
 */
public interface UpdateCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
