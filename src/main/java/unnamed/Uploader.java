package unnamed;

/**
 * A client that asks for location updates with the options it keeps.
 */
public abstract class Uploader {
    public Object options;

    public abstract void requestUpdates(Object options);
}
