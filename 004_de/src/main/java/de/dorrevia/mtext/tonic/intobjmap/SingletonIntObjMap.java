/*
 * A fixed map holding exactly one key and its value, both set at construction. Reads compare
 * against that key, and every method that would change the map throws
 * UnsupportedOperationException, matching isImmutable returning true.
 */
package de.dorrevia.mtext.tonic.intobjmap;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A {@link IntObjMap} implementation which only contains a single
 * entry.
 */
public class SingletonIntObjMap implements IntObjMap {

    private final int mKey;

    private final Object mValue;

    public SingletonIntObjMap(int key, Object value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public Object get(int key) {
        // Any key other than the stored one yields null, so a null result cannot tell a missing
        // key from a stored null value.
        if(key != mKey) {
            return null;
        }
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
        return 1;
    }

    @Override
    public void putAll(IntObjMap map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<Integer> keysIterator() {
        return new Iterator<Integer>() {

            // Starts false and is set by the first next(), so the iterator yields the one key once
            // and then reports no more elements.
            private boolean mPassed;

            @Override
            public boolean hasNext() {
                return !mPassed;
            }

            @Override
            public Integer next() {
                if (mPassed) {
                    throw new NoSuchElementException();
                }
                else {
                    mPassed = true;
                    return mKey;
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public Iterator<Integer> keysIteratorSorted() {
        // A single key is already in sorted order, so the plain iterator serves.
        return keysIterator();
    }

    @Override
    public boolean containsKey(int key) {
        if(key == mKey) {
            return true;
        } else {
            return false;
        }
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
