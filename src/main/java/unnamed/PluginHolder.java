package unnamed;

/**
 * Keeps the reply that a location-settings check answers.
 */
public final class PluginHolder {
    public final Object callback;

    public PluginHolder(Object callback) {
        this.callback = callback;
    }
}
