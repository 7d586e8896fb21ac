/*
 * Common contract shared by the heap, weak-reference, disk and layered caches for lookups and
 * offers.
 */
package de.dorrevia.mtext.cache;

import java.io.Serializable;
import java.util.Map;

public interface MTextCache<K extends Serializable, V extends Serializable> {

    public boolean containsKey(K key);

    public V get(K key);

    public void offer(K key, V value);

    public void offerAll(Map<K, V> items);

}
