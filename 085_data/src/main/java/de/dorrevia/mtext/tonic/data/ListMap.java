/*
 * Keeps every value twice: in one flat list in insertion order and in a per-key list inside a hash
 * map, so values can be walked in order or fetched by key. Each add and remove updates both
 * structures, while counters plus the position of the latest add let value iterators accept adds
 * ahead of them and reject removals. Key iterators obtained from keys() are told of key additions
 * and removals before the map changes, until close() unregisters them.
 */
package de.dorrevia.mtext.tonic.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A dynamic list of elements that allows easy lookup for all values for a key.
 */
public class ListMap<K,V> implements Iterable<V> {

	/**
	 * A key stays in this map only while its list is non-empty, except when addAll was given an
	 * empty collection.
	 */
	private final Map<K, List<V>> mMap;
	private final List<V> mList;
	private List<KeysIterator> mKeysIterators;
	/**
	 * mAddCount and mRemoveCount are checked by ValuesIterator; mLastAddPosition is the mList
	 * index of the latest add, or the start of the block appended by the latest addAll.
	 */
	private int mAddCount;
	private int mRemoveCount;
	private int mLastAddPosition;
	
	public ListMap() {
		super();
		mMap = new HashMap<K, List<V>>();
		mList = new ArrayList<V>();
	}

	public int size() {
		return mList.size();
	}
	
	public void add(K key, V value) {
		add(key, value, -1);
	}

	public void addAll(K key, Collection<V> values) {
		List<V> list = getList(key);
		list.addAll(values);
		
		mAddCount++;
		mLastAddPosition = mList.size();
		
		mList.addAll(values);
	}

	/**
	 * Inserts into the key's list at index and puts the value in mList before the value it
	 * displaces there, or after the key's last value when index equals that list's size. Example:
	 * key holds [a, b] at mList positions 2 and 5; index 1 places the new value at position 5,
	 * ahead of b. A negative index, or a key without values yet, appends; index must not exceed
	 * the key's list size.
	 */
	public void add(K key, V value, int index) {
		List<V> list = getList(key);
		
		int positionInList;
		if (index >= 0 && !list.isEmpty()) {
			if (index < list.size()) {
				V valueAtIndex = list.get(index);
				positionInList = mList.indexOf(valueAtIndex);
			} else {
				V valueAtIndex = list.get(index - 1);
				positionInList = mList.indexOf(valueAtIndex);
				if (positionInList >= 0) {
					positionInList++;
				}
			}
			list.add(index, value);
			
			if (positionInList >= 0 && positionInList < mList.size()) {
				mLastAddPosition = positionInList;
				mList.add(positionInList, value);
			} else {
				mLastAddPosition = mList.size();
				mList.add(value);
			}
		} else {
			list.add(value);
			mLastAddPosition = mList.size();
			mList.add(value);
		}
		
		mAddCount++;
	}
	
	private void beforeKeyAdded(K key) {
		if (mKeysIterators != null) {
			for (KeysIterator keysIterator : mKeysIterators) {
				keysIterator.beforeKeyAdded(key);
			}
		}
	}
	
	private void beforeKeyRemoved(K key) {
		if (mKeysIterators != null) {
			for (KeysIterator keysIterator : mKeysIterators) {
				keysIterator.beforeKeyRemoved(key);
			}
		}		
	}
	
	/**
	 * Notifying key iterators before the put lets them snapshot the keys without the new one and
	 * append it themselves.
	 */
	private List<V> getList(K key) {
		List<V> list = mMap.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			beforeKeyAdded(key);
			mMap.put(key, list);
		}
		return list;
	}
	
	public List<V> get(K key) {
		List<V> list = mMap.get(key);
		return (list != null) ? Collections.unmodifiableList(list) : Collections.<V>emptyList();
	}

	public List<V> get(K key, Comparator<K> comparator) {
		List<V> list = null;
		for (Map.Entry<K, List<V>> entry : mMap.entrySet()) {
			if (comparator.compare(key, entry.getKey()) == 0) {
				list = entry.getValue();
				break;
			}
		}
		return (list != null) ? Collections.unmodifiableList(list) : Collections.<V>emptyList();
	}
	
	public V get(int index) {
		return mList.get(index);
	}
	
	@Override
	public Iterator<V> iterator() {
		return new ValuesIterator();
	}
	
	/**
	 * Any remove since the last check makes next() throw. An add is allowed only if it lies at or
	 * after the current position; an add before it moves the last returned value away from
	 * mPosition - 1.
	 */
	private class ValuesIterator implements Iterator<V> {

		private int mPosition;
		private int mExpectedAddCount;
		private int mExpectedRemoveCount;
		private V mLastReturned;
		
		public ValuesIterator() {
			mExpectedAddCount = mAddCount;
			mExpectedRemoveCount = mRemoveCount;
		}
		
		@Override
		public boolean hasNext() {
			return mPosition < mList.size();
		}

        @Override
		public V next() {
        	if (mExpectedRemoveCount != mRemoveCount) {
				throw new ConcurrentModificationException();
			}
			if (mExpectedAddCount != mAddCount) {
				// Passes when the latest add landed at or after the cursor and the value just
				// before the cursor is still the one last returned. Example: after three values,
				// an append at 5 passes, an insert at 1 throws.
				if (mLastAddPosition < mPosition || (mPosition > 0 && mList.get(mPosition - 1) != mLastReturned)) {
					throw new ConcurrentModificationException();
				}
				mExpectedAddCount = mAddCount;
			}
			mLastReturned = mList.get(mPosition++);
			return mLastReturned;
		}
		
	}
	
	public interface KeysIterable<T> extends Iterable<T>, AutoCloseable {
		
		@Override
		public void close();

	}
	
	/**
	 * Each iterator() call registers a new KeysIterator with the map; close() unregisters only
	 * those made through this object, so try-with-resources stops further notifications.
	 */
	public KeysIterable<K> keys() {
		
		KeysIterable<K> result = new KeysIterable<K>() {

			private final List<KeysIterator> mIterators = new LinkedList<KeysIterator>();
			
			@Override
			public Iterator<K> iterator() {
				KeysIterator keysIterator = new KeysIterator();
				mIterators.add(keysIterator);
				if (mKeysIterators == null) {
					mKeysIterators = new LinkedList<KeysIterator>();
				}
				mKeysIterators.add(keysIterator);
				return keysIterator;
			}

			@Override
			public void close() {
				if (mKeysIterators != null) {
					mKeysIterators.removeAll(mIterators);
				}
			}
		
		};
		
		return result;
	}
	
	/**
	 * Walks the live key set until a key is added, then switches to a copy taken before that add;
	 * the copy keeps the HashMap's order and mPosition counts keys already returned, so iteration
	 * resumes in place. After the switch any removal makes next() throw.
	 */
	private class KeysIterator implements Iterator<K> {

        private Iterator<K> mKeySetIterator;
        private int mPosition;
        private List<K> mKeysCopy;
        private boolean mConcurrentModification;
		
		public KeysIterator() {
			mKeySetIterator = mMap.keySet().iterator();
		}
		
		public void beforeKeyAdded(K key) {
			if (mKeySetIterator != null) {
				mKeySetIterator = null;
				mKeysCopy = new ArrayList<K>(mMap.keySet());
			}
			
			mKeysCopy.add(key);
		}

		public void beforeKeyRemoved(K key) {
			mConcurrentModification = true;
		}
		
		@Override
		public boolean hasNext() {
            if (mKeySetIterator != null) {
			    return mKeySetIterator.hasNext();
            }
            return mPosition < mKeysCopy.size();
		}

		@Override
		public K next() {
            if (mKeySetIterator != null) {
                mPosition++;
			    return mKeySetIterator.next();
            } 
			if (mConcurrentModification) {
                throw new ConcurrentModificationException();
			}
			return mKeysCopy.get(mPosition++);
		}
		
	}

	/**
	 * key must be the key the value was added under; a value that key does not hold is left in
	 * place. Only the first equal value is removed.
	 */
	public void remove(K key, V value) {
		// The first equal value in mList is removed as well, and a key whose list is now empty is
		// reported to key iterators before it is dropped.
		List<V> list = mMap.get(key);
		if (list != null && list.remove(value)) {
			mList.remove(value);
			mRemoveCount++;

			if (list.isEmpty()) {
				beforeKeyRemoved(key);
				mMap.remove(key);
			}
		}
	}

	public boolean isEmpty() {
		return mList.isEmpty();
	}
	
	public void clear() {
		if (!mList.isEmpty()) {
			mRemoveCount++;
		}
		for (K key : mMap.keySet()) {
			beforeKeyRemoved(key);
		}
		mList.clear();
		mMap.clear();
	}

	public boolean containsKey(K key) {
		return mMap.containsKey(key);
	}
	
	public boolean containsValue(V value) {
		return mList.contains(value);
	}

	int indexOf(V value) {
		return mList.indexOf(value);
	}
	
	@Override
	public String toString() {
		return mList.toString();
	}
	
}
