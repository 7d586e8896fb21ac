/*
 * Answers every lookup by comparing the requested key with the one stored key. The iterator hands
 * out that key once, tracked by a flag, and the sorted iterator reuses it.
 */
package de.dorrevia.mtext.tonic.intobjmap;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An immutable IntObjMap implementation, which contains exactly a single mapping.
 * All modifying operations throw an UnsupportedOperationException.
 */
public class SingletonIntObjMap implements IntObjMap {
    private final int mKey;
    private final Object mValue;

    public SingletonIntObjMap(int pKey, Object pValue) {
        mKey = pKey;
        mValue = pValue;
    }

    @Override
    public Object get(int pKey) {
        // Any other key yields null. A stored null value also yields null, so containsKey is what
        // tells a mapped null apart from an absent key.
        if(pKey != mKey)
            return null;
        else
            return mValue;
    }

    @Override
    public Object put(int key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(int key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        // Fixed at 1, since no operation can add or remove the pair.
        return 1;
    }

    @Override
    public void putAll(IntObjMap m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Integer> keysIterator() {
        return new Iterator<Integer>() {
            // Starts false, so hasNext stays true until next has returned mKey once; a second next
            // throws NoSuchElementException.
            private boolean mPassed;

            public boolean hasNext() {
                return mPassed == false;
            }

            public Integer next() {
                if(mPassed)
                    throw new NoSuchElementException();
                mPassed = true;
                return mKey;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Iterator<Integer> keysIteratorSorted() {
        // One key is already in ascending order, so no sorting step is needed.
        return keysIterator();
    }

    @Override
    public boolean containsKey(int pKey) {
        return pKey == mKey;
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isImmutable() {
        return true;
    }
}
