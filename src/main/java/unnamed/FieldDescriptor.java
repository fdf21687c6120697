package unnamed;

import java.util.Map;

/**
 * A field's name and its properties, keyed by the property's type (such as its {@link ProtoField}).
 */
public final class FieldDescriptor {
    public final String name;
    public final Map properties;

    public FieldDescriptor(String name, Map properties) {
        this.name = name;
        this.properties = properties;
    }
}
