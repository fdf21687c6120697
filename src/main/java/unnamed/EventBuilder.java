/*
 * Builds an EventRecord. EventRecord.builder() presets priority, and extras may stay null.
 * backendName is required: a null value is refused when set, and build fails if it was never set.
 */
package unnamed;

public final class EventBuilder {
    public String backendName;
    public Priority priority;
    public byte[] extras;

    public EventBuilder setBackendName(String backendName) {
        if (backendName == null) throw new NullPointerException("Null backendName");
        this.backendName = backendName;
        return this;
    }

    public EventRecord build() {
        if (backendName == null) throw new IllegalStateException("Missing required properties: backendName");
        return new EventRecord(backendName, priority, extras);
    }
}
