/*
 * Writes an object as JSON: strings, numbers, booleans, null and collections as themselves, a
 * type with an object encoder as a JSON object of the fields that the encoder adds, a type with a
 * value encoder as the one value it adds, and anything else through the fallback encoder.
 */
package unnamed;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public final class JsonEncoder implements ObjectEncoderContext, ValueEncoderContext {

    public final Writer writer;
    /**
     * Every token goes through this JsonWriter over writer, and finish flushes it.
     */
    private final JsonWriter json;
    private final Map<Class<?>, Encoder> objectEncoders;
    private final Map<Class<?>, Encoder> valueEncoders;
    private final Encoder fallbackEncoder;
    private final boolean ignoreNullValues;

    public JsonEncoder(Writer writer, Map<Class<?>, Encoder> objectEncoders, Map<Class<?>, Encoder> valueEncoders,
            Encoder fallbackEncoder, boolean ignoreNullValues) {
        this.writer = writer;
        this.json = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonEncoder add(Object value) throws IOException {
        // The order of these checks decides the output: null, String, Boolean, Number and
        // Collection are tested before any registered encoder, so a value of those kinds is never
        // handed to one.
        if (value == null) {
            json.nullValue();
        } else if (value instanceof String) {
            json.value((String) value);
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Collection) {
            json.beginArray();
            for (Object item : (Collection<?>) value) {
                add(item);
            }
            json.endArray();
        } else if (valueEncoders.containsKey(value.getClass())) {
            valueEncoders.get(value.getClass()).encode(value, this);
        } else {
            // A type with no object encoder still becomes a JSON object, holding whatever fields
            // fallbackEncoder adds.
            Encoder encoder = objectEncoders.get(value.getClass());
            json.beginObject();
            (encoder != null ? encoder : fallbackEncoder).encode(value, this);
            json.endObject();
        }
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        // When ignoreNullValues is set, a null field writes neither its name nor a value;
        // otherwise it writes the name followed by null.
        if (value == null && ignoreNullValues) return this;
        json.name(field.name);
        // Goes through the one-argument add, so a field's value may be any type that add handles,
        // nested objects and collections included.
        add(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(String value) throws IOException {
        json.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean value) throws IOException {
        json.value(value);
        return this;
    }

    /**
     * Call this after the last add so that the JSON reaches writer.
     */
    public void finish() throws IOException {
        json.flush();
    }
}
