package unnamed;

/**
 * Which location sources the device's settings enable.
 */
public final class ConnectionFlags {
    public final boolean primaryEnabled;
    public final boolean secondaryEnabled;

    public ConnectionFlags(boolean primaryEnabled, boolean secondaryEnabled) {
        this.primaryEnabled = primaryEnabled;
        this.secondaryEnabled = secondaryEnabled;
    }
}
