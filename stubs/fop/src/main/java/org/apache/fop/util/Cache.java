package org.apache.fop.util;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a cache of at most a given number of entries; when it is full, putting a new entry drops the
 * entry that was used longest ago. Safe for use from several threads.
 */
public class Cache<K, V> {

    private final Map<K, V> entries;

    /**
     * @param maxSize the largest number of entries kept
     */
    public Cache(final int maxSize) {
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    /**
     * @param key the key
     * @return the value kept for the key, or null
     */
    public synchronized V get(K key) {
        return entries.get(key);
    }

    /**
     * Keeps a value for a key, replacing an earlier one.
     * @param key the key
     * @param value the value
     */
    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }

    /** Drops all entries. */
    public synchronized void clear() {
        entries.clear();
    }
}
