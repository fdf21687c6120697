package unnamed;

/**
 * Completed once with the outcome of a task.
 */
public interface CompletionSource {
    void complete(Result result);
}
