package unnamed;

/**
 * Gets the UI's reply to a key event that the app sent it.
 */
public interface ReplyHandler {
    void onKeyEventReply(Object reply);
}
