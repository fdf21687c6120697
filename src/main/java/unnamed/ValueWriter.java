/*
 * Writes at most one value for the current key into the protobuf data encoder. Strings go to
 * writeString and booleans go to writeInt as 1 or 0, and both pass the inline flag; a second add
 * throws EncodingException.
 */
package unnamed;

import java.io.IOException;

public final class ValueWriter implements ValueEncoderContext {

    public final ProtobufDataEncoderContext dataEncoder;
    /**
     * Set by the first add and never reset in this class.
     */
    public boolean encoded = false;
    public boolean inline = false;
    /**
     * key and inline are read at each add, so they must already hold the intended field.
     */
    public FieldDescriptor key;

    public ValueWriter(final ProtobufDataEncoderContext dataEncoder) {
        this.dataEncoder = dataEncoder;
    }

    @Override
    public final ValueEncoderContext add(final String value) throws IOException {
        if (encoded)
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");

        encoded = true;
        dataEncoder.writeString(key, value, inline);
        return this;
    }

    @Override
    public final ValueEncoderContext add(final boolean value) throws IOException {
        if (encoded)
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");

        encoded = true;
        dataEncoder.writeInt(key, value ? 1 : 0, inline);
        return this;
    }
}
