package de.dorrevia.mspell.impl;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents a cache for calculated hyphenations. Every word is stored with its calculated hyphenation in a
 * LRU map. If map exceeds maximum size, the eldest entries are removed.
 */
public final class CalculatedHyphenationCache {
    private final int cacheSize;
    private final Map<String, BitSet> cache;

    /**
     * Constructor.
     *
     * @param size the size of the cache.
     */
    public CalculatedHyphenationCache(final int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Cache size must not be negative.");
        }
        cacheSize = size;
        float loadFactor = 0.75f;
        // The capacity lets size entries fit without rehashing. Example: size 100 gives
        // ceil(133.33) + 1 = 135.
        int hashTableCapacity = (int) Math.ceil(size / loadFactor) + 1;
        // Access order makes get move an entry to the end, so the eldest entry is the least
        // recently used one.
        cache = new LinkedHashMap<String, BitSet>(hashTableCapacity, loadFactor, true) {
            private static final long serialVersionUID = 4646391732470423665L;

            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                // size is the constructor argument, while size() is the current map size.
                return size() > size;
            }
        };
    }

    public void put(String word, BitSet hyphenation) {
        // A cache size of 0 disables the cache: put is ignored and get always returns null.
        if (cacheSize != 0) {
            synchronized (this) {
                cache.put(word, hyphenation);
            }
        }
    }

    public BitSet get(String word) {
        if (cacheSize == 0) {
            return null;
        }
        BitSet bs;
        // An access-ordered LinkedHashMap changes its order on get, so reads need the lock as
        // well.
        synchronized (this) {
            bs = cache.get(word);
        }
        return bs;
    }
}
