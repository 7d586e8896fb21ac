package de.dorrevia.mtext.format.dataprovider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry for keyed objects which allows for constant time object retrieval
 * via the objects unique key as well as various Collection/List operations.
 *
 * @param <K> The key type
 * @param <V> The value type
 */
class Registry<K, V> implements Iterable<V> {
	
	private final Map<K, V> mMap;
	private final List<V> mList;
	
	public Registry() {
		this(new LinkedHashMap<K, V>(), new ArrayList<V>());
	}
	
	public Registry(Map<K, V> map, List<V> list) {
		mMap = map;
		mList = list;
	}
	
	public V put(K key, V value) {
		V previous = mMap.put(key, value);
		// Replacing a key removes the old value and appends the new one, so list order is the
		// order of the last put, not of first insertion.
		mList.remove(previous);
		mList.add(value);
		return previous;
	}
	
	public V remove(K key) {
		V removed = mMap.remove(key);
		// List removal uses equals and drops only the first equal value.
		mList.remove(removed);
		return removed;
	}
	
	public V get(Object key) {
		return mMap.get(key);
	}
	
	public V get(int index) {
		return mList.get(index);
	}
	
	public int size() {
		return mList.size();
	}

	@Override
	public Iterator<V> iterator() {
		return mList.iterator();
	}
}
