package cz.dorvezo.commons.collections;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Computes a key's value on its first get and keeps it (null too); the loader may read other keys. */
public final class LazyMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> mValues = new HashMap<>();
    private final Function<K, V> mLoader;

    private LazyMap(Function<K, V> loader) {
        mLoader = loader;
    }

    /** @return a map with nothing loaded yet */
    public static <K, V> Map<K, V> empty(Function<K, V> loader) {
        return new LazyMap<>(loader);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized V get(Object key) {
        // containsKey, not a null check, so a null result is stored and the loader runs once per
        // key.
        if (!mValues.containsKey(key)) {
            // The loader runs under the lock. Reading other keys re-enters it. Reading its own key
            // recurses, since nothing is stored until it returns.
            V value = mLoader.apply((K) key);
            mValues.put((K) key, value);
        }
        return mValues.get(key);
    }

    /** @return the entries loaded so far */
    @Override
    public synchronized Set<Entry<K, V>> entrySet() {
        // A snapshot of the loaded entries, so AbstractMap's size and containsKey see only loaded
        // keys, and edits never reach this map.
        return new HashMap<>(mValues).entrySet();
    }
}
