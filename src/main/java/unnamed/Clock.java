package unnamed;

/**
 * The time, in milliseconds, that the event store stamps.
 */
public interface Clock {
    long getTime();
}
