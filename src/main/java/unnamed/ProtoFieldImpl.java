/*
 * A fixed protobuf field number; the encoder shifts it into each key.
 */
package unnamed;

public final class ProtoFieldImpl implements ProtoField {
    private final int tag;

    public ProtoFieldImpl(int tag) {
        this.tag = tag;
    }

    @Override
    public int tag() {
        return tag;
    }
}
