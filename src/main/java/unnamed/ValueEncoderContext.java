package unnamed;

import java.io.IOException;

/**
 * Takes the one value that a value encoder writes.
 */
public interface ValueEncoderContext {
    ValueEncoderContext add(String value) throws IOException;

    ValueEncoderContext add(boolean value) throws IOException;
}
