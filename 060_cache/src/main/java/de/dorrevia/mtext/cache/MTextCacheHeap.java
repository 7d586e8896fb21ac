/*
 * Bounded in-memory layer that trims itself back to a fixed number of entries after each
 * insertion. The access-ordered LinkedHashMap moves a key to the end whenever it is read, so
 * iteration starts at the least recently used entry, and eviction removes entries from that end.
 */
package de.dorrevia.mtext.cache;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
  * In memory cache layer.
  *
  * Implemented using a hash map that is synchronized to be thread safe. Uses a last-access eviction policy to evict
  * the cache content to keep the maximum number of items on capacity. 
  */
final class MTextCacheHeap<K extends Serializable, V extends Serializable> implements MTextCache<K, V> {

    private static final int HASH_MAP_INITIAL_CAPACITY = 16;

    private static final float HASH_MAP_LOAD_FACTOR = 0.75f;

    private final int mMaxNumEntries;

    private final Map<K, V> mItems;

    public MTextCacheHeap(int maxNumEntries) {
        if (maxNumEntries < 0) {
            throw new IllegalArgumentException("Maximum number of entries in heap cache must not be negative.");
        }
        mItems = Collections.synchronizedMap(new LinkedHashMap<K, V>(
                HASH_MAP_INITIAL_CAPACITY,
                HASH_MAP_LOAD_FACTOR,
                true
        ));
        mMaxNumEntries = maxNumEntries;
    }

    @Override
    public boolean containsKey(K key) {
        // Uses get rather than containsKey, so a presence check also refreshes the entry's
        // position in the access order.
        return mItems.get(key) != null;
    }

    @Override
    public V get(K key) {
        return mItems.get(key);
    }

    @Override
    public void offer(K key, V value) {
        // An existing entry is kept as it is, and because the size did not change, no eviction is
        // needed.
        if (mItems.putIfAbsent(key, value) != null) {
            return;
        }
        doEviction();
    }

    @Override
    public void offerAll(Map<K, V> items) {
        for (Map.Entry<K, V> entry : items.entrySet()) {
            K key = entry.getKey();
            V value = entry.getValue();
            mItems.putIfAbsent(key, value);
        }
        // Eviction runs once after the whole batch, so the map can briefly exceed the limit. For
        // example, with a maximum of 4 and 3 entries present, adding 3 new keys makes 6 entries,
        // and then the 2 oldest are dropped.
        doEviction();
    }

    private void doEviction() {
        // Iterating a synchronizedMap view requires holding the map's own monitor, which is the
        // lock its methods use.
        synchronized (mItems) {
            int numItems = mItems.size();
            if (numItems < mMaxNumEntries) {
                return;
            }
            // A maximum of 0 removes every entry, so the heap layer then holds nothing.
            int numElementsToEvict = numItems - mMaxNumEntries;
            Iterator<K> it = mItems.keySet().iterator();
            while (numElementsToEvict > 0 && it.hasNext()) {
                it.next();
                it.remove();
                numElementsToEvict--;
            }
        }
    }

}
