package unnamed;

import java.io.IOException;

/**
 * Takes the fields of the object that an encoder writes.
 */
public interface ObjectEncoderContext {
    ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException;
}
