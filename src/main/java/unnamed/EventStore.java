package unnamed;

/**
 * The event store, over its database helper.
 */
public final class EventStore {
    public final DatabaseHelper helper;

    public EventStore(DatabaseHelper helper) {
        this.helper = helper;
    }
}
