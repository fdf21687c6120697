package unnamed;

public enum Priority {
    DEFAULT, VERY_LOW, HIGHEST;

    /**
     * The priority stored as the given number.
     */
    public static Priority fromValue(int value) {
        if (value < 0 || value >= values().length) {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
        return values()[value];
    }
}
