package unnamed;

public final class ByteArrays {

    private ByteArrays() {
    }

    /**
     * The formatted bytes joined by the separator. defaultsMask marks the arguments that the caller
     * left at their defaults (no prefix, postfix or limit), which are the only ones supported.
     */
    public static String joinToString(byte[] bytes, String separator, ByteFormatter formatter, int defaultsMask) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) text.append(separator);
            text.append(formatter.format(bytes[i]));
        }
        return text.toString();
    }
}
