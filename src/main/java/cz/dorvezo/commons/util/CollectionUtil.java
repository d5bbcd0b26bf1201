package cz.dorvezo.commons.util;

import java.util.HashMap;
import java.util.Map;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /** @return a new map with the map's entries and then the given ones (which win on equal keys) */
    @SafeVarargs
    public static <K, V> Map<K, V> merge(Map<K, V> map, Map.Entry<K, V>... entries) {
        // A fresh HashMap, so the input map is untouched and order is not kept.
        Map<K, V> merged = new HashMap<>(map);
        for (Map.Entry<K, V> entry : entries) merged.put(entry.getKey(), entry.getValue());
        return merged;
    }
}
