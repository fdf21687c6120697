package unnamed;

import java.util.Locale;

/**
 * Turns one byte into text; kind 0 gives two lower-case hex digits.
 */
public final class ByteFormatter {
    public final int kind;

    public ByteFormatter(int kind) {
        this.kind = kind;
    }

    public String format(byte value) {
        return String.format(Locale.US, "%02x", value);
    }
}
