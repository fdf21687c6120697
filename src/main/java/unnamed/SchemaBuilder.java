package unnamed;

/**
 * The code and message of each error that a location reply can carry, by index.
 */
public final class SchemaBuilder {

    private static final String[] CODES = {
            "ACTIVITY_MISSING", "PERMISSION_DENIED", "POSITION_UNAVAILABLE", "LOCATION_SETTINGS_FAILED"};
    private static final String[] MESSAGES = {
            "Activity is missing.",
            "Location permission was denied.",
            "The position could not be obtained.",
            "The location settings could not be checked."};

    private SchemaBuilder() {
    }

    public static String errorCode(int index) {
        return CODES[index];
    }

    public static String errorMessage(int index) {
        return MESSAGES[index];
    }
}
