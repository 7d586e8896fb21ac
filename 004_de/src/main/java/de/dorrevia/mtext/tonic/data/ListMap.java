/*
 * Keeps values grouped by key in a HashMap of lists and also keeps every value in one flat list in
 * insertion order, so values can be read per key or by global position. Adds and removes update
 * both structures together. The add and remove counters and the last add position let a value
 * iterator accept additions that land at or after its cursor. Key iterators handed out by keys()
 * are registered: adding a key switches them to a snapshot of the key set, and removing a key
 * flags them. A keys() result should be closed to unregister its iterators.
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

public class ListMap<K,V> implements Iterable<V>
{
	/**
	 * Returned by keys(); close() detaches from key-change notifications every iterator this
	 * instance handed out.
	 */
	public interface KeysIterable<T> extends Iterable<T>, AutoCloseable
	{
		@Override
		public void close();
	}

	private final Map<K,List<V>> mMap;

	private final List<V> mList;

	/**
	 * Key iterators to notify before a key is added or removed. The list is created by the first
	 * keys() iterator, so null means none were ever registered.
	 */
	private List<KeysIterator> mKeysIterators;

	/**
	 * Incremented by each add and addAll; ValuesIterator compares it to detect additions.
	 */
	private int mAddCount;

	/**
	 * Incremented by each successful remove and by clear() on a non-empty map.
	 */
	private int mRemoveCount;

	/**
	 * Flat-list index where the latest add placed its value; for addAll it is the index of the
	 * first appended value.
	 */
	private int mLastAddPosition;

	/**
	 * Iterates the live key set until a key is added, then iterates a snapshot copy that also
	 * receives the new key, so the HashMap's fail-fast iterator is never advanced after a put.
	 */
	private class KeysIterator implements Iterator<K>
	{
		private Iterator<K> mKeySetIterator;

		private List<K> mKeysCopy;

		/**
		 * Counts keys already returned, in live mode too, so that after switching to the snapshot
		 * the iteration resumes at the same place.
		 */
		private int mPosition;

		private boolean mConcurrentModification;

		public KeysIterator()
		{
			mKeySetIterator = mMap.keySet().iterator();
		}

		public void beforeKeyAdded(K key)
		{
			if (mKeySetIterator != null)
			{
				mKeySetIterator = null;
				// The copy is taken before the map changes, so its order matches what the live
				// iterator has already returned and mPosition stays valid.
				mKeysCopy = new ArrayList<K>(mMap.keySet());
			}
			// Appended at the end, so a key added mid-iteration is still visited.
			mKeysCopy.add(key);
		}

		public void beforeKeyRemoved(K key)
		{
			// Read by next() once the iterator works on the snapshot.
			mConcurrentModification = true;
		}

		@Override
		public boolean hasNext()
		{
			if (mKeySetIterator != null)
			{
				return mKeySetIterator.hasNext();
			}
			else
			{
				if (mPosition < mKeysCopy.size())
					return true;
				else
					return false;
			}
		}

		@Override
		public K next()
		{
			if (mKeySetIterator != null)
			{
				mPosition++;
				return mKeySetIterator.next();
			}
			else
			{
				if (mConcurrentModification)
					throw new ConcurrentModificationException();
				return mKeysCopy.get(mPosition++);
			}
		}
	}

	public ListMap()
	{
		mMap = new HashMap<K,List<V>>();
		mList = new ArrayList<V>();
	}

	public int size()
	{
		return mList.size();
	}

	public void add(K key, V value)
	{
		add(key, value, -1);
	}

	public void addAll(K key, Collection<V> values)
	{
		List<V> list = getList(key);
		list.addAll(values);
		mAddCount++;
		mLastAddPosition = mList.size();
		mList.addAll(values);
	}

	public void add(K key, V value, int index)
	{
		List<V> list = getList(key);
		// A negative index, or a key that has no values yet, appends to both the key's list and
		// the end of the flat list.
		if (index < 0 || list.isEmpty())
		{
			list.add(value);
			mLastAddPosition = mList.size();
			mList.add(value);
		}
		else
		{
			// Places the value in the flat list relative to a neighbour in the key's list: before
			// the value now at index, or after the last one when index equals the list size.
			// Example: key list [a,b] at flat positions 3 and 5; index 1 inserts at 5 before b,
			// and index 2 inserts at 6 after b.
			int globalIndex;
			if (index < list.size())
			{
				V v = list.get(index);
				globalIndex = mList.indexOf(v);
			}
			else
			{
				V v = list.get(index - 1);
				globalIndex = mList.indexOf(v);
				if (globalIndex >= 0)
					globalIndex++;
			}
			list.add(index, value);
			// If the neighbour is not found, or the position equals the flat list size, the value
			// is appended instead.
			if (globalIndex >= 0 && globalIndex < mList.size())
			{
				mLastAddPosition = globalIndex;
				mList.add(globalIndex, value);
			}
			else
			{
				mLastAddPosition = mList.size();
				mList.add(value);
			}
		}
		mAddCount++;
	}

	private void beforeKeyAdded(K key)
	{
		if (mKeysIterators != null)
		{
			for (KeysIterator i : mKeysIterators)
			{
				i.beforeKeyAdded(key);
			}
		}
	}

	private void beforeKeyRemoved(K key)
	{
		if (mKeysIterators != null)
		{
			for (KeysIterator i : mKeysIterators)
			{
				i.beforeKeyRemoved(key);
			}
		}
	}

	/**
	 * Creates the key's list on first use. Key iterators are notified before the put, so their
	 * snapshot excludes the new key, which they then append themselves.
	 */
	private List<V> getList(K key)
	{
		List<V> list = mMap.get(key);
		if (list == null)
		{
			list = new ArrayList<V>();
			beforeKeyAdded(key);
			mMap.put(key, list);
		}
		return list;
	}

	public List<V> get(K key)
	{
		List<V> list = mMap.get(key);
		// Returns a read-only view of the live list, so later adds and removes for the key show
		// through it; an unknown key yields an empty list.
		return list != null ? Collections.unmodifiableList(list) : Collections.<V>emptyList();
	}

	/**
	 * Linear scan that returns the first key the comparator rates equal; with several matching
	 * keys, the HashMap iteration order decides which one.
	 */
	public List<V> get(K key, Comparator<K> comparator)
	{
		List<V> list = null;
		for (Map.Entry<K,List<V>> entry : mMap.entrySet())
		{
			if (comparator.compare(key, entry.getKey()) == 0)
			{
				list = entry.getValue();
				break;
			}
		}
		return list != null ? Collections.unmodifiableList(list) : Collections.<V>emptyList();
	}

	public V get(int index)
	{
		return mList.get(index);
	}

	public Iterator<V> iterator()
	{
		return new ValuesIterator();
	}

	int indexOf(V value)
	{
		return mList.indexOf(value);
	}

	/**
	 * Walks the flat list by index, tolerating additions that do not shift the values already
	 * returned.
	 */
	private class ValuesIterator implements Iterator<V>
	{
		private int mPosition;

		private int mExpectedAddCount;

		private int mExpectedRemoveCount;

		/**
		 * Compared by identity with the element just before mPosition to detect an insertion ahead
		 * of the cursor.
		 */
		private V mLastReturned;

		private ValuesIterator()
		{
			mExpectedAddCount = mAddCount;
			mExpectedRemoveCount = mRemoveCount;
		}

		@Override
		public boolean hasNext()
		{
			if (mPosition < mList.size())
				return true;
			return false;
		}

		@Override
		public V next()
		{
			// Any removal since this iterator was created fails it. Additions at or after the
			// current position are accepted, because they will still be reached. Any addition
			// before it, even one followed by later adds, moves the last returned value away
			// from mPosition - 1.
			if (mExpectedRemoveCount != mRemoveCount)
			{
				throw new ConcurrentModificationException();
			}
			if (mExpectedAddCount != mAddCount)
			{
				// Example: the cursor is at 2 after returning index 1. An add at flat index 3
				// passes, while an add at index 0 gives mLastAddPosition 0 < 2 and throws.
				if (mLastAddPosition < mPosition || (mPosition > 0 && mList.get(mPosition - 1) != mLastReturned))
					throw new ConcurrentModificationException();
				// Accepts the additions seen so far, so later checks consider only newer adds.
				mExpectedAddCount = mAddCount;
			}
			mLastReturned = mList.get(mPosition++);
			return mLastReturned;
		}
	}

	public void remove(K key, V value)
	{
		List<V> list = mMap.get(key);
		if (list != null && list.remove(value))
		{
			// List.remove(Object) drops the first equal element of the flat list.
			mList.remove(value);
			mRemoveCount++;
			// A key with no values left is removed, so containsKey and keys() stop reporting it.
			if (list.isEmpty())
			{
				beforeKeyRemoved(key);
				mMap.remove(key);
			}
		}
	}

	public boolean isEmpty()
	{
		return mList.isEmpty();
	}

	public void clear()
	{
		// Clearing an already empty map leaves running value iterators valid.
		if (!mList.isEmpty())
			mRemoveCount++;
		// Registered key iterators are flagged once per key before the map is emptied.
		for (K key : mMap.keySet())
			beforeKeyRemoved(key);
		mList.clear();
		mMap.clear();
	}

	public boolean containsKey(K key)
	{
		return mMap.containsKey(key);
	}

	public boolean containsValue(V value)
	{
		return mList.contains(value);
	}

	public String toString()
	{
		return mList.toString();
	}

	public KeysIterable<K> keys()
	{
		KeysIterable<K> result = new KeysIterable<K>()
		{
			// Only iterators created by this KeysIterable are kept here, so close() removes just
			// these from the shared registry.
			private final List<KeysIterator> mIterators = new LinkedList<ListMap<K,V>.KeysIterator>();

			@SuppressWarnings("synthetic-access")
			@Override
			public Iterator<K> iterator()
			{
				final KeysIterator iterator = new KeysIterator();
				mIterators.add(iterator);
				if (mKeysIterators == null)
					mKeysIterators = new LinkedList<ListMap<K,V>.KeysIterator>();
				mKeysIterators.add(iterator);
				return iterator;
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void close()
			{
				if (mKeysIterators != null)
				{
					mKeysIterators.removeAll(mIterators);
				}
			}
		};

		return result;
	}
}
