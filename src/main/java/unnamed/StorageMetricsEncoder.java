/*
 * Encodes a StorageMetricsHolder by writing its storageMetrics value under one field descriptor
 * named storageMetrics, tagged as protobuf field 1.
 */
package unnamed;

import java.io.IOException;
import java.util.HashMap;

public final class StorageMetricsEncoder implements Encoder {

    public static final StorageMetricsEncoder instance = new StorageMetricsEncoder();

    public static final FieldDescriptor storageMetricsKey;

    static {
        // The field number 1 is attached as a ProtoField property, and the map is made
        // unmodifiable before the descriptor is built.
        HashMap map = PropertyMaps.newPropertyMap(ProtoField.class, new ProtoFieldImpl(1));
        storageMetricsKey = new FieldDescriptor("storageMetrics", PropertyMaps.toUnmodifiable(map));
    }

    @Override
    public final void encode(final Object toEncode, final Object encoderContext) throws IOException {
        // Any other input type fails here with ClassCastException.
        StorageMetricsHolder metrics = (StorageMetricsHolder) toEncode;
        ((ObjectEncoderContext) encoderContext).add(storageMetricsKey, metrics.storageMetrics);
    }

}
