package unnamed;

/**
 * A started service with the completion that tells its waiters it is ready.
 */
public final class ServiceHolder {
    public final TaskCompletion completion = new TaskCompletion();
}
