package de.dorrevia.mtext.tonic.dom.element;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class which wraps an existing item list by applying a filter. Only items accepted by the filter are
 * visible through this list.
 *
 * @param <T> the type of elements to be managed by this list
 */
public class FilteredItemList<T> implements ItemList<T> {
    /**
     * A live view: every query walks the underlying list and applies the filter again, so the cost
     * is linear in the wrapped list's size per call.
     */
    private final ItemList<T> mList;
    private final Filter<T> mFilter;

    private class Itr implements Iterator<T> {
        private final Iterator<T> mWrapped;
        /**
         * Look-ahead to the next matching item; null marks the end. A null item that passes the
         * filter therefore ends iteration.
         */
        private T mNext;
        /** Set once the look-ahead item was returned and the next one has not been sought yet. */
        private boolean mNeedSeek;

        Itr(Iterator<T> wrapped) {
            mWrapped = wrapped;
            seekNext();
        }

        private void seekNext() {
            while (true) {
                if (!mWrapped.hasNext()) {
                    mNext = null;
                    break;
                }
                T next = mWrapped.next();
                if (mFilter.matches(next)) {
                    mNext = next;
                    break;
                }
            }
        }

        @Override
        public boolean hasNext() {
            if (mNeedSeek) {
                mNeedSeek = false;
                seekNext();
            }
            return mNext != null;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            T next = mNext;
            mNeedSeek = true;
            return next;
        }

        @Override
        public void remove() {
            if (!mNeedSeek) {
                throw new IllegalStateException();
            }
            mWrapped.remove();
        }
    }

    /**
     * Interface used to decide if an item should be contained in the returned result set.
     *
     * @param <T> the type of elements managed by this filter
     */
    public interface Filter<T> {
        boolean matches(T item);
    }

    public FilteredItemList(ItemList<T> list, Filter<T> filter) {
        this.mList = list;
        this.mFilter = filter;
    }

    @Override
    public Iterator<T> iterator() {
        return new Itr(mList.iterator());
    }

    @Override
    public int size() {
        int result = 0;
        for (T item : mList) {
            if (mFilter.matches(item)) {
                result++;
            }
        }
        return result;
    }

    @Override
    public boolean isEmpty() {
        for (T item : mList) {
            if (mFilter.matches(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public T get(int index) {
        // The index counts matching items only, e.g. index 1 returns the second match.
        for (T item : mList) {
            if (mFilter.matches(item)) {
                index--;
                if (index < 0) {
                    return item;
                }
            }
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int indexOf(T o) {
        int index = 0;
        for (T item : mList) {
            if (mFilter.matches(item)) {
                // Compared by identity, not equals.
                if (item == o) {
                    return index;
                }
                index++;
            }
        }

        return -1;
    }

    @Override
    public boolean contains(T o) {
        return indexOf(o) >= 0;
    }
}
