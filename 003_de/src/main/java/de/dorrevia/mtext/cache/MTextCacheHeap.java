/*
 * Holds serializable values in memory up to a fixed entry count, dropping the least recently
 * accessed ones. Offers insert only absent keys, then trim the map from its oldest end.
 */
package de.dorrevia.mtext.cache;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class MTextCacheHeap<K extends Serializable, V extends Serializable> implements MTextCache<K, V> {

	private static final int HASH_MAP_INITIAL_CAPACITY = 16;
	private static final float HASH_MAP_LOAD_FACTOR = 0.75f;

	private final int mMaxNumEntries;
	/**
	 * The true flag orders entries by access, so each get moves its key to the end and iteration
	 * starts at the least recently used entry.
	 */
	private final Map<K, V> mItems = Collections.synchronizedMap(new LinkedHashMap<K, V>(HASH_MAP_INITIAL_CAPACITY, HASH_MAP_LOAD_FACTOR, true));

	// Constructors

	public MTextCacheHeap (final int maxNumEntries) {
		super();
		if (maxNumEntries < 0) {
			throw new IllegalArgumentException("Maximum number of entries in heap cache must not be negative.");
		}
		this.mMaxNumEntries = maxNumEntries;
	}

	// Interface methods

	@Override
	public boolean containsKey (final K key) {
		// Going through get counts as an access and reorders the entry; a key mapped to null
		// reports false.
		if (mItems.get(key) != null) {
			return true;
		}
		return false;
	}

	@Override
	public V get (final K key) {
		final V result = mItems.get(key);
		return result;
	}

	@Override
	public void offer (final K key, final V value) {
		// An existing key keeps its old value and skips eviction.
		if (this.mItems.putIfAbsent(key, value) != null) {
			return;
		}
		// Evict values if necessary
		doEviction();
	}

	@Override
	public void offerAll (final Map<K, V> items) {
		for (final Map.Entry<K, V> entry : items.entrySet()) {
			final K key = entry.getKey();
			final V value = entry.getValue();
			this.mItems.putIfAbsent(key, value);
		}
		// Evict values if necessary
		doEviction();
	}

	// Private methods

	private void doEviction () {
		// Iterating a synchronized map's key view needs the map's own monitor.
		synchronized (this.mItems) {
			final int numItems = this.mItems.size();
			if (numItems < this.mMaxNumEntries) {
				return;
			}
			// With a limit of 3 and 5 items, the 2 oldest keys are removed; a limit of 0 empties
			// the map.
			int numElementsToEvict = numItems - this.mMaxNumEntries;
			final Iterator<K> it = this.mItems.keySet().iterator();
			while (numElementsToEvict > 0 && it.hasNext()) {
				it.next();
				it.remove();
				--numElementsToEvict;
			}
		}
	}

}
