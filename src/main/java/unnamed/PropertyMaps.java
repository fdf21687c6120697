/*
 * Builds one-entry maps keyed by a class, and read-only views of them; a view still reflects later
 * changes to the map it wraps.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PropertyMaps {

    private PropertyMaps() {
    }

    public static HashMap newPropertyMap(Class type, Object property) {
        HashMap map = new HashMap();
        map.put(type, property);
        return map;
    }

    public static Map toUnmodifiable(HashMap map) {
        return Collections.unmodifiableMap(map);
    }
}
