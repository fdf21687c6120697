package unnamed;

/**
 * The result of a location-settings check.
 */
public final class LocationData {
    public final Settings settings;

    public LocationData(ConnectionFlags flags) {
        this.settings = new Settings(flags);
    }

    public static final class Settings {
        /**
         * May be null when the check could not tell.
         */
        public final ConnectionFlags flags;

        public Settings(ConnectionFlags flags) {
            this.flags = flags;
        }
    }
}
