package unnamed;

/**
 * Told whether the UI handled a key event.
 */
public interface KeyEventHandler {
    void onHandled(boolean handled);
}
