package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * A map that keeps the order of the entries; null values are kept.
     */
    public static Map mapOf(KeyValue... entries) {
        Map map = new LinkedHashMap();
        for (KeyValue entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }

    /**
     * A new map with the entries of both; the right side wins.
     */
    public static Map plus(Map left, Map right) {
        Map map = new LinkedHashMap(left);
        map.putAll(right);
        return map;
    }
}
