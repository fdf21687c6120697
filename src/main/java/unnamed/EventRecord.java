package unnamed;

/**
 * A transport context whose events wait for upload: its backend, priority and extras.
 */
public final class EventRecord {
    public final String backendName;
    public final Priority priority;
    public final byte[] extras;

    EventRecord(String backendName, Priority priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }

    public static EventBuilder builder() {
        EventBuilder builder = new EventBuilder();
        builder.priority = Priority.DEFAULT;
        return builder;
    }
}
