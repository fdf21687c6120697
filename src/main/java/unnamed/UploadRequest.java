package unnamed;

/**
 * The parts of a request: for an upload, the URL, the payload, the cookie and the API key; for a
 * scheduling pass over the event store, the database helper and the scheduler.
 */
public final class UploadRequest {
    public final Object first;
    public final Object second;
    public final Object text;
    public final Object key;

    public UploadRequest(Object first, Object second, Object text, Object key) {
        this.first = first;
        this.second = second;
        this.text = text;
        this.key = key;
    }
}
