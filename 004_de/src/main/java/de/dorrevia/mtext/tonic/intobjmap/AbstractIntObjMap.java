package de.dorrevia.mtext.tonic.intobjmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The class {@link AbstractIntObjMap} implements a {@link IntObjMap}.
 * <h2>Detailed description (for developers)</h2>
 * <p>
 *   It uses one hash function and a linear probing collision resolution policy.
 *   The keys and values are kept in a {@link Store}, whose size is always a power of 2.
 *   Positions of keys and corresponding values match each other for faster access.
 * </p>
 * <p>
 *   The main advantage of this implementation over, for example, {@link java.util.HashMap},
 *   is we don't need to create additional objects Entry every time we put a new key-value pair in the map.
 *   So, it not only consumes less memory but also allows greater GC performance as it does not create
 *   a lot of garbage to collect. It also has better cache locality because modern CPUs can pre-fetch arrays' contents very
 *   effectively from memory. However, it comes with a price: when arrays' size limit is reached, we need to resize them
 *   by allocating new ones and copying all key-value pairs to new place according to the new hash function.
 * </p>
 * <p>
 *   The basic operations it uses are get, containsKey and put. They all have O(1) complexity,
 *   i.e., basically, the internal array is accessed in the end.
 * </p>
 * <p>
 *   The iterator is not a fail safe one means if you update underlying map while iterating it you won't get any exception
 *   (unlike {@link java.util.HashMap}), you just can get incorrect results.
 * </p>
 * <h2>Null value support</h2>
 * <p>
 *   It supports nulls as values. The key value 0 marks free slots in the store,
 *   so an entry with key 0 is kept separately.
 * </p>
 * <h2>Usage example</h2>
 * <pre>
 *   {@code
 *   IntObjMap map = (by an IntObjMapFactory)
 *   map.put(1, "hello");
 *   map.put(2, "world");
 *  }
 * </pre>
 * <h2>Iterator usage example</h2>
 * <pre>
 *   {@code
 *   Iterator<Integer> it = map.keysIterator();
 *   while (it.hasNext()) {
 *   	Integer key = it.next();
 *   	System.out.print(map.get(key));
 *   }
 *  }
 * </pre>
 *
 * @see de.dorrevia.mtext.tonic.intobjmap.IntObjMapArray
 * @see Tools
 */
public abstract class AbstractIntObjMap implements IntObjMap {

	/**
	 * Key 0 marks an empty slot, so an entry with key 0 lives in mHasFreeKey and mFreeValue
	 * instead of the store.
	 */
	private static final int FREE_KEY = 0;

	/** Store (keys as internal index, values as value assigned to its key) */
	private Store mStore;

	/**
	 * When mSize reaches this count the store doubles; it stays below the capacity since the fill
	 * factor is below 1, e.g. capacity 16 with 0.75 gives 12.
	 */
	private int mThreshold = 0;
	/**
	 * Capacity minus 1; "& mMask" acts as a modulo only because the capacity is a power of 2, e.g.
	 * 16 gives 15 and (15 + 1) & 15 wraps to 0.
	 */
	private int mMask;

	private final float mFillFactor;

	private boolean mHasFreeKey;
	private Object mFreeValue;
	/**
	 * Counts the key 0 entry too, although it is not in the store.
	 */
	private int mSize;

	/** Internal Iterator for getting the keys */
	private final class KeysIterator implements Iterator<Integer> {

		/**
		 * Key 0 is reported first since it is not in the store; the slot scan still starts at
		 * index 0.
		 */
		KeysIterator() {
			if (mHasFreeKey) {
				mNext = 0;
				mHasNext = true;
			} else { // then get the next key-index begins from "0"
				seekNext();
			}
		}

		/** Seek the next key */
		private void seekNext() {
			// Moves mIndex past empty slots; afterwards mIndex points just behind the slot of
			// mNext.
			int key;

			// we need to check if we have even reached the end of arrays (base data structure)
			int len = mStore.length();
			while (true) {
				if (mIndex >= len) {
					mHasNext = false;
					break;
				}
				key = mStore.getKey(mIndex);
				mIndex++;
				if (key != FREE_KEY) {
					mNext = key;
					mHasNext = true;
					break;
				}
			}
		}

		/** Current index in the index of keys array */
		private int mIndex;

		private int mNext;

		private boolean mHasNext;

		@Override
		public boolean hasNext() {
			return mHasNext;
		}

		@Override
		public Integer next() {
			if (!mHasNext) {
				throw new NoSuchElementException();
			}
			int result = mNext;
			seekNext();
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Constructs an empty {@link IntObjMap} map with the 
	 * specified initial size and load factor.
	 *
	 * @param size the initial size for arrays to be allocated inside this map
	 * @param fillFactor the load factor, must be between (0 and 1)
	 *
	 * @throws IllegalArgumentException
	 *             if the specified size is not positive or the fill factor is not in (0, 1)
	 */
	public AbstractIntObjMap(int size, float fillFactor) {
		if(fillFactor <= 0 || fillFactor >= 1) {
			throw new IllegalArgumentException("FillFactor must be in (0, 1)");
		}
		if(size <= 0) {
			throw new IllegalArgumentException("Size must be positive!");
		}
		// Always use a power of 2 to make the mapping more optimal
		size = Tools.arraySize(size, fillFactor);

		mMask = size - 1;
		mFillFactor = fillFactor;
		mStore = newStore(size);
		mThreshold = (int)(size * fillFactor);
	}

	/**
	 * Creates the specific type of {@link Store} used by this map.
	 *
	 * @param capacity  The capacity of the store.
	 *
	 * @return The new store instance.
	 */
	protected abstract Store newStore(int capacity);

	/**
	 * Returns null both for a missing key and for a key mapped to null; containsKey tells them
	 * apart.
	 */
	@Override
	public Object get(int key) {
		// The key value zero (0) can be used as a free value, special attention is needed for it.
		if(key == FREE_KEY) {
			return mHasFreeKey ? mFreeValue : null;
		}

		// searches for the value of the key
		int idx = getReadIndex(key);
		return idx != -1 ? mStore.getValue(idx) : null;
	}

	@Override
	public Object put(int key, Object value) {
		// The key value zero (0) can be used as a free value, special attention is needed for it.
		if(key == FREE_KEY) {
			Object ret = mFreeValue;
			if(!mHasFreeKey) {
				mSize++;
			}
			mHasFreeKey = true;
			mFreeValue = value;
			return ret;
		}

		// We need to find the ideal place for this key-value
		int idx = getPutIndex(key);
		// -1 means no empty slot was found in a full cycle.
		if(idx < 0) { // store is already full, so we resize it, and get the valid index again
			rehash(mStore.length() * 2);
			idx = getPutIndex(key);
		}

		// Empty slots always hold null, so a new key returns null here.
		Object prev = mStore.getValue(idx);
		if(mStore.getKey(idx) != key) {	// the key is new, so we fill the free slot
			mStore.putKey(idx, key);
			mStore.putValue(idx, value);
			mSize++;
			// The size check runs after inserting, so the entry that reaches the threshold is
			// copied along by the rehash.
			if(mSize >= mThreshold) { // resize the map if we reach the map's capacity
				rehash(mStore.length() * 2);
			}
		} else {	// we found the key value, so we just have to replace its value
			assert mStore.getKey(idx) == key;
			mStore.putValue(idx, value);
		}
		return prev;
	}

	@Override
	public Object remove(int key) {
		// The key value zero (0) can be used as a free value, special attention is needed for it.
		if(key == FREE_KEY) {
			if(!mHasFreeKey) {
				return null;
			}
			mHasFreeKey = false;
			Object ret = mFreeValue;
			mFreeValue = null;
			mSize--;
			return ret;
		}

		int idx = getReadIndex(key);
		if(idx == -1) {
			return null;
		}
		Object res = mStore.getValue(idx);
		// The value is cleared first; shiftKeys then moves later entries of the probe chain back
		// so lookups do not stop at the gap, and empties the slot it ends on.
		mStore.putValue(idx,  null);
		shiftKeys(idx);
		mSize--;
		return res;
	}

	@Override
	public void putAll(IntObjMap map) {
		Iterator<Integer> itr = map.keysIterator();
		while (itr.hasNext()) {
			int key = itr.next();
			this.put(key, map.get(key));
		}
	}

	@Override
	public Iterator<Integer> keysIterator() {
		return new KeysIterator();
	}

	/**
	 * Copies and sorts all keys, so this costs O(n log n) and later map changes do not show in the
	 * returned iterator.
	 */
	@Override
	public Iterator<Integer> keysIteratorSorted() {
		Iterator<Integer> it = keysIterator();
		List<Integer> keys = new ArrayList<Integer>();
		while (it.hasNext()) {
			keys.add(it.next());
		}
		Collections.sort(keys);
		return keys.iterator();
	}

	@Override
	public boolean containsKey(int key) {
		if(key == FREE_KEY) {
			return mHasFreeKey;
		}
		if(getReadIndex(key) != -1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int size() {
		return mSize;
	}

	@Override
	public void clear() {
		int len = mStore.length();
		for(int i = 0; i < len; i++) {
			mStore.putKey(i, FREE_KEY);
			mStore.putValue(i, null);
		}
		this.mHasFreeKey = false;
		this.mFreeValue = null;
		this.mSize = 0;
	}

	/**
	 * Rehash will increase map and the keys will be included depending on its hash value.
	 * @param newCapacity  The map's increased capacity
	 */
	private void rehash(int newCapacity) {
		// Threshold and mask are switched before copying so the re-puts below use the new store
		// and, with the doubled threshold, do not rehash again.
		mThreshold = (int)(newCapacity * mFillFactor);
		mMask = newCapacity - 1;

		int oldCapacity = mStore.length();

		// first, we need to keep old arrays
		Store oldStore = mStore;

		// then create new arrays
		mStore = newStore(newCapacity);

		// put() increments mSize for each copied entry, so only key 0, which is not copied, is
		// counted up front.
		mSize = mHasFreeKey ? 1 : 0;

		// now copy all elements from old arrays
		int i = oldCapacity;
		while(i-- > 0) {
			if(oldStore.getKey(i) != FREE_KEY) {	// update only the keys which have values
				this.put(oldStore.getKey(i), oldStore.getValue(i));
			}
		}
	}

	/**
	 * Backward-shift deletion for linear probing: the gap is filled by the next chain entry that
	 * may legally move there, repeated until an empty slot ends the chain. Returns the slot
	 * finally emptied.
	 */
	private int shiftKeys(int pos) {
		// Shift entries with the same hash.

		int last;
		int slot;
		int k;
		for (; ; ) {
			last = pos;
			pos = this.getNextIndex(pos);

			while (true) {
				if ((k = mStore.getKey(pos)) == FREE_KEY) {
					mStore.putKey(last,  FREE_KEY);
					mStore.putValue(last,  null);
					return last;
				}

				slot = this.getStartIndex(k);
				// Breaks when the start index of k lies outside the cyclic range (last, pos]; only
				// then is k still reachable from its start index after moving to last. The two
				// branches cover whether that range wraps past the end.
				if (last <= pos ? last >= slot || slot > pos : last >= slot && slot > pos) {
					break;
				}

				pos = this.getNextIndex(pos);
			}

			mStore.putKey(last,  k);
			mStore.putValue(last, mStore.getValue(pos));
		}
	}

	@Override
	public boolean isImmutable() {
		return false;
	}

	/**
	 * Returns the slot holding key, or -1. Key 0 must be handled by the caller, since it would
	 * match any empty slot.
	 */
	private int getReadIndex(int key) {
		int idx = getStartIndex(key);
		if(mStore.getKey(idx) == key) { // we check FREE prior to this call
			return idx;
		}
		if(mStore.getKey(idx) == FREE_KEY) { // end of chain already
			return -1;
		}
		final int startIdx = idx;
		while(true) {
			idx = getNextIndex(idx);
			// Stops after one full cycle, so a store without empty slots cannot loop forever.
			if(idx == startIdx) {
				return -1;
			}
			if(mStore.getKey(idx) == FREE_KEY) {
				return -1;
			}
			if(mStore.getKey(idx) == key) {
				return idx;
			}
		}
	}

	/**
	 * An existing key reuses its slot; otherwise the first empty slot from the start index on is
	 * returned, or -1 if there is none.
	 */
	private int getPutIndex(int key) {
		int readIdx = getReadIndex(key);
		if(readIdx >= 0) {
			return readIdx;
		}
		int startIdx = getStartIndex(key);
		if(mStore.getKey(startIdx) == FREE_KEY) {
			return startIdx;
		}
		int idx = startIdx;
		while(true) {
			if(mStore.getKey(idx) == FREE_KEY) {
				return idx;
			}
			idx = getNextIndex(idx);
			if (idx == startIdx) {
				return -1;
			}
		}
	}

	/** Returns the start index for the specified int key based on the hash */
	private int getStartIndex(int key) {
		// Masking keeps the result in [0, capacity).
		return Tools.phiMix(key) & mMask;
	}
	private int getNextIndex(int currentIndex) {
		return (currentIndex + 1) & mMask;
	}

	/**
	 * Key and value at the same index belong together; an empty slot holds key 0 and value null.
	 */
	protected interface Store {
		/** Returns the key for the specified index in the store */
		int getKey(int index);

		/** Writes the specified key for the specified index in the store */
		void putKey(int index, int key);

		/** Returns the object for the specified index in the store */
		Object getValue(int index);

		/** Writes the specified object for the specified index in the store */
		void putValue(int index, Object value);

		/** Returns the length of the store */
		int length();
	}
}
