package unnamed;

/**
 * Schedules the upload of a transport context's events; handed in by the caller.
 */
public interface Scheduler {
    void schedule(EventRecord record, int attempt, boolean force);
}
