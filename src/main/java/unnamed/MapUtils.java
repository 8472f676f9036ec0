/*
 * Builds ordered string-keyed maps from KeyValue pairs.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    /** A map that keeps the pairs in the order given; a repeated key keeps its last value. */
    public static Map<String, Object> mapOf(KeyValue... pairs) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            // Putting a repeated key keeps its first position. For example, a=1, b=2, a=3 gives
            // {a=3, b=2}.
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
