package unnamed;

import java.io.IOException;

/**
 * Writes one value of its type into the encoder context that it is given.
 */
public interface Encoder {
    void encode(Object value, Object context) throws IOException;
}
