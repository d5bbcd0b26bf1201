package cz.dorvezo.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cz.dorvezo.commons.collections.LazyMap;
import cz.dorvezo.commons.ref.Eventual;

public class RefTest {

    @Test
    public void eventualRunsConsumersInOrderBeforeAndAfterTheValue() {
        Eventual<Integer> eventual = new Eventual<>();
        List<String> seen = new ArrayList<>();
        eventual.onValue(v -> seen.add("first " + v));
        Eventual<String> mapped = eventual.map(v -> "#" + v);
        mapped.onValue(v -> seen.add("mapped " + v));
        eventual.onValue(v -> seen.add("second " + v));
        assertFalse(eventual.hasValue());
        assertFalse(mapped.hasValue());
        assertThrows(IllegalStateException.class, eventual::get);
        assertTrue(seen.isEmpty());

        eventual.set(5);
        assertEquals(List.of("first 5", "mapped #5", "second 5"), seen);
        eventual.onValue(v -> seen.add("late " + v));
        assertEquals("late 5", seen.get(3));
        assertEquals(Integer.valueOf(5), eventual.get());
        assertEquals("#5", mapped.get());
        assertEquals("#5!", mapped.map(v -> v + "!").get());
        assertThrows(IllegalStateException.class, () -> eventual.set(6));
    }

    @Test
    public void lazyMapLoadsEachKeyOnceEvenFromItsLoader() {
        List<String> loads = new ArrayList<>();
        Map<String, Integer>[] map = new Map[1];
        map[0] = LazyMap.empty(key -> {
            loads.add(key);
            return key.equals("tablet") ? null : map[0].get("tablet") == null ? 1 : 2;
        });
        assertTrue(map[0].isEmpty());
        assertEquals(Integer.valueOf(1), map[0].get("phone"));
        assertEquals(Integer.valueOf(1), map[0].get("phone"));
        assertEquals(null, map[0].get("tablet"));
        assertEquals(List.of("phone", "tablet"), loads);
        assertEquals(2, map[0].size());

        List<String> disposed = new ArrayList<>();
        DisposableHolder holder = new DisposableHolder();
        Disposable once = Disposable.fromRunnable(() -> disposed.add("a"));
        holder.add(once);
        holder.add(Disposable.fromRunnable(() -> disposed.add("b")));
        holder.dispose();
        holder.dispose();
        once.dispose();
        assertEquals(List.of("a", "b"), disposed);
    }
}
