package unnamed;

/**
 * The outcome of an asynchronous task.
 */
public interface TaskHandle {
    boolean isSuccessful();

    Object getResult();

    Exception getException();
}
