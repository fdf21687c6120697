/*
 * Writes protobuf fields to a stream: each field is its key (the field number of the descriptor's
 * ProtoField and the wire type), then its value. With skipDefault a default value (an empty string,
 * a zero) is left out, as protobuf does.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ProtobufDataEncoderContext {

    public final OutputStream output;

    public ProtobufDataEncoderContext(OutputStream output) {
        this.output = output;
    }

    /**
     * A length-delimited UTF-8 string field.
     */
    public ProtobufDataEncoderContext writeString(FieldDescriptor field, String value, boolean skipDefault) throws IOException {
        if (skipDefault && value.isEmpty()) return this;
        byte[] bytes = value.getBytes(Encodings.TEXT_CHARSET);
        writeVarint((tag(field) << 3) | 2);
        writeVarint(bytes.length);
        output.write(bytes);
        return this;
    }

    /**
     * A varint field.
     */
    public ProtobufDataEncoderContext writeInt(FieldDescriptor field, int value, boolean skipDefault) throws IOException {
        if (skipDefault && value == 0) return this;
        writeVarint(tag(field) << 3);
        writeVarint(value);
        return this;
    }

    private static int tag(FieldDescriptor field) {
        ProtoField proto = (ProtoField) field.properties.get(ProtoField.class);
        if (proto == null) throw new EncodingException("Field has no ProtoField: " + field.name);
        return proto.tag();
    }

    private void writeVarint(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            output.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        output.write((int) value);
    }
}
