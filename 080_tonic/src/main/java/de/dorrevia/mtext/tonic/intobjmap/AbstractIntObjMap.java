package de.dorrevia.mtext.tonic.intobjmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implements a Map that stores pairs of integers and Objects
 */
public abstract class AbstractIntObjMap implements IntObjMap {
    /**
     * Key 0 marks an empty slot in the store. A real key 0 therefore lives outside the store, in
     * mHasFreeKey and mFreeValue, but is still counted in mSize.
     */
    private static final int FREE_KEY = 0;
    private boolean mHasFreeKey;
    private Object mFreeValue;

    private final float mFillFactor;
    private int mThreshold; // We will resize a map once it reaches this size
    private int mSize; // Current size of a map
    /**
     * Index arithmetic masks with capacity - 1. That reaches every slot only when capacity is a
     * power of two, and doubling in rehash keeps that true.
     */
    private int mMask;
    
    private Store mStore;

    /**
     * Parallel key and value slots. A key of FREE_KEY means the slot is empty, and empty slots
     * hold a null value. length() is the capacity.
     */
    protected interface Store {
        int getKey(int pIndex);
        void putKey(int pIndex, int pKey);
        Object getValue(int pIndex);
        void putValue(int pIndex, Object pValue);
        int length();
    }

    public AbstractIntObjMap(int pSize, float pFillFactor) {
        if (pFillFactor <= 0 || pFillFactor >= 1)
            throw new IllegalArgumentException("FillFactor must be in (0, 1)");
        if (pSize <= 0)
            throw new IllegalArgumentException("Size must be positive!");
        final int capacity = Tools.arraySize(pSize, pFillFactor);
        mMask = capacity - 1;
        mFillFactor = pFillFactor;

        mStore = newStore(capacity);

        // For example, capacity 16 with fill factor 0.75 gives threshold 12. Inserting the 12th
        // entry doubles the table to 32.
        mThreshold = (int) (capacity * pFillFactor);
    }
    
    protected abstract Store newStore(int pCapacity);

    /**
     * Returns the value to which the specified key is mapped,
     * or null if this map contains no mapping for the key.
     *
     * <p>A return value of {@code null} does not <i>necessarily</i>
     * indicate that the map contains no mapping for the key; it's also
     * possible that the map explicitly maps the key to {@code null}.
     * The {@link #containsKey} operation may be used to
     * distinguish these two cases.
     *
     * @see #put(int, Object)
     */
    @Override
    public Object get(int pKey) {
        if (pKey == FREE_KEY)
            return mHasFreeKey ? mFreeValue : null;
        final int idx = getReadIndex(pKey);
        return idx != -1 ? mStore.getValue(idx) : null;
    }

    /**
     * Associates the specified value with the specified key in this map.
     * If the map previously contained a mapping for the key, the old
     * value is replaced.
     *
     * @param pKey key with which the specified value is to be associated
     * @param pValue value to be associated with the specified key
     * @return the previous value associated with the specified key, or
     *     null if there was no mapping for the key.
     *     (A null return can also indicate that the map
     *     previously associated null with the key,
     *     if the implementation supports null values.)
     */
    @Override
    public Object put(int pKey, Object pValue) {
        Object ret;
        if (pKey == FREE_KEY) {
            ret = mFreeValue;
            if (!mHasFreeKey) {
                ++mSize;
            }
            mHasFreeKey = true;
            mFreeValue = pValue;
            return ret;
        }

        int idx = getPutIndex(pKey);
        // A negative index only occurs when every slot is taken. The table is doubled and the
        // probe repeated on the new layout.
        if (idx < 0) {
            rehash(mStore.length() * 2);
            idx = getPutIndex(pKey);
        }

        // An empty slot always holds null, so a new key returns null here.
        ret = mStore.getValue(idx);
        // A different key in this slot means getPutIndex returned an empty slot, so this is a new
        // entry.
        if (mStore.getKey(idx) != pKey) {
            mStore.putKey(idx, pKey);
            mStore.putValue(idx, pValue);
            ++mSize;
            if (mSize >= mThreshold) {
                rehash(mStore.length() * 2);
            }
        } else {
            assert mStore.getKey(idx) == pKey;
            mStore.putValue(idx, pValue);
        }
        return ret;
    }

    /**
     * Removes the mapping for a key from this map if it is present.
     *
     * <p>Returns the value to which this map previously associated the key,
     * or null if the map contained no mapping for the key.  If this map
     * permits null values, then a return value of
     * null does not <i>necessarily</i> indicate that the map
     * contained no mapping for the key; it's also possible that the map
     * explicitly mapped the key to null.
     *
     * @param pKey key whose mapping is to be removed from the map
     * @return the previous value associated with the key, or null
     *     if there was no mapping for the key.
     */
    @Override
    public Object remove(int pKey) {
        if (pKey == FREE_KEY) {
            if (!mHasFreeKey) {
                return null;
            }
            mHasFreeKey = false;
            Object ret = mFreeValue;
            mFreeValue = null;
            --mSize;
            return ret;
        }

        int idx = getReadIndex(pKey);
        if (idx == -1) {
            return null;
        }

        final Object res = mStore.getValue(idx);
        mStore.putValue(idx, null); // Encourage early gc
        // Deletion uses no markers. Later entries of the probe chain must move back, or
        // getReadIndex would stop at the new gap and miss them.
        shiftKeys(idx);
        --mSize;
        return res;
    }

    /**
     * Copies all of the mappings from the specified map to this map.
     * The effect of this call is equivalent to that
     * of calling {@link AbstractIntObjMap#put(int, Object) put(k, v)} on this map
     * once for each mapping from key {@code k} to value {@code v} in the specified map.
     * @param pMap mappings to be stored in this map
     */
    @Override
    public void putAll(IntObjMap pMap) {
        final Iterator<Integer> itr = pMap.keysIterator();
        while (itr.hasNext()) {
            final int key = itr.next();
            put(key, pMap.get(key));
        }
    }

    /**
     * Returns an iterator over the keys of this map.
     * The elements are returned in no particular order.
     */
    @Override
    public Iterator<Integer> keysIterator() {
        return new KeysIterator();
    }

    /**
     * Returns an iterator over the keys of this map in ascending order. This operation is slower than
     * {@link #keysIterator()} since the keys are collected and sorted first.
     */
    @Override
    public Iterator<Integer> keysIteratorSorted() {
        final Iterator<Integer> it = keysIterator();
        final List<Integer> keys = new ArrayList<>();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        return keys.iterator();
    }

    private final class KeysIterator implements Iterator<Integer> {
        /**
         * The iterator reads the live store, so changing the map while iterating can skip or
         * repeat keys.
         */
        private int mIndex;
        private int mNext;
        private boolean mHasNext;

        KeysIterator() {
            // Key 0 is kept outside the store, so it is reported first.
            if (mHasFreeKey) {
                mNext = FREE_KEY;
                mHasNext = true;
            } else {
                seekNext();
            }
        }

        private void seekNext() {
            final int len = mStore.length();
            while (mIndex < len) {
                final int key = mStore.getKey(mIndex);
                ++mIndex;
                if (key != FREE_KEY) {
                    mNext = key;
                    mHasNext = true;
                    return;
                }
            }
            mHasNext = false;
        }

        @Override
        public boolean hasNext() {
            return mHasNext;
        }

        @Override
        public Integer next() {
            if (!mHasNext)
                throw new NoSuchElementException();
            final Integer result = mNext;
            seekNext();
            return result;
        }
        
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns {@code true} if this map contains a mapping for the specified key.
     * @param pKey The key whose presence in this map is to be tested
     * @return {@code true} if this map contains a mapping for the specified
     * key.
     */
    @Override
    public boolean containsKey(int pKey) {
        if (pKey == FREE_KEY) {
            return mHasFreeKey;
        }
        return getReadIndex(pKey) != -1;
    }

    /**
     * Returns the number of key-value mappings in this map.
     * @return the number of key-value mappings in this map
     */
    @Override
    public int size() {
        return mSize;
    }

    /**
     * Removes all of the mappings from this map.
     * The map will be empty after this call returns.
     */
    @Override
    public void clear() {
        final int len = mStore.length();
        for(int i = 0 ; i < len ; i++) {
            mStore.putKey(i, FREE_KEY);
            mStore.putValue(i, null);
        }
        mHasFreeKey = false;
        mFreeValue = null;
        mSize = 0;
    }

    /**
     * The threshold and mask are updated before reinsertion, so every put lands in the new layout.
     * mSize is reset to count only key 0, and each reinserted entry adds itself back.
     */
    private void rehash(int pNewCapacity) {
        mThreshold = (int) (pNewCapacity * mFillFactor);
        mMask = pNewCapacity - 1;

        final int oldCapacity = mStore.length();
        final Store oldStore = mStore;

        mStore = newStore(pNewCapacity);
        mSize = mHasFreeKey ? 1 : 0;

        for (int i = oldCapacity; i-- > 0;) {
            if (oldStore.getKey(i) != FREE_KEY)
                put(oldStore.getKey(i), oldStore.getValue(i));
        }
    }

    /**
     * Fills the gap at pPos by pulling later entries of the chain backwards until an empty slot
     * ends the chain. The last gap is then emptied.
     */
    private int shiftKeys(int pPos) {
        // Shift entries with the same hash.
        int last, slot, k;
        for (;;) {
            last = pPos;
            pPos = getNextIndex(pPos);
            while (true) {
                if ((k = mStore.getKey(pPos)) == FREE_KEY) {
                    mStore.putKey(last, FREE_KEY);
                    mStore.putValue(last, null);
                    return last;
                }
                slot = getStartIndex(k);
                // An entry may move back to last only when its home slot is not cyclically inside
                // (last, pPos]. Otherwise it would sit before its home slot and lookups would
                // never reach it.
                if (last <= pPos ? last >= slot || slot > pPos : last >= slot && slot > pPos) {
                    break;
                }
                pPos = getNextIndex(pPos);
            }
            mStore.putKey(last, k);
            mStore.putValue(last, mStore.getValue(pPos));
        }
    }

    @Override
    public boolean isImmutable() {
        return false;
    }

    /**
     * Linear probe from the key's home slot. It stops at an empty slot or after one full lap. -1
     * means the key is absent.
     */
    private int getReadIndex(int pKey) {
        int idx = getStartIndex(pKey);
        if (mStore.getKey(idx) == pKey) { // Found key here
            return idx;
        }
        if (mStore.getKey(idx) == FREE_KEY) { // Finish if key isn't here
            return -1;
        }
        final int startIdx = idx;
        while ((idx = getNextIndex(idx)) != startIdx) {
            if (mStore.getKey(idx) == FREE_KEY) { // Finish if key not found
                return -1;
            }
            if (mStore.getKey(idx) == pKey) { // Found key
                return idx;
            }
        }

        return -1;
    }

    /**
     * Returns the slot already holding the key, else the first empty slot on its probe path, or -1
     * when no slot is free.
     */
    private int getPutIndex(int pKey) {
        final int readIdx = getReadIndex(pKey);
        if (readIdx >= 0) { // Found an existing key
            return readIdx;
        }

        final int startIdx = getStartIndex(pKey);
        if (mStore.getKey(startIdx) == FREE_KEY) { // Found a slot for a key
            return startIdx;
        }
        int idx = startIdx;
        while (mStore.getKey(idx) != FREE_KEY) { // Find the first available slot
            idx = getNextIndex(idx);
            if (idx == startIdx) { // Get overflow
                return -1;
            }
        }
        return idx;
    }

    private int getStartIndex(int pKey) {
        // The index must not be negative!!
        return Tools.phiMix(pKey) & mMask;
    }

    private int getNextIndex(int pCurrentIndex) {
        return (pCurrentIndex + 1) & mMask;
    }
}
