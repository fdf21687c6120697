package unnamed;

/**
 * The protobuf field number of a {@link FieldDescriptor}.
 */
public interface ProtoField {
    int tag();
}
