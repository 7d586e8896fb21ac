package de.dorrevia.mtext.tonic.dom.element;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An {@link ItemList} which filters all elements of another {@link ItemList}.
 *
 * @param <T>        The type of the list elements.
 */
public class FilteredItemList<T> implements ItemList<T> {
    /**
     * Nothing is cached. Every query walks the whole wrapped list and applies the filter again, so
     * results follow changes in the wrapped list and size, get and indexOf take linear time.
     */
    private final ItemList<T> mList;
    private final Filter<T> mFilter;

    /**
     * A interface for filters to be used with {@link FilteredItemList}.
     *
     * @param <T>        The type of the list elements.
     */
    public interface Filter<T> {
        /**
         * Checks if an item matches the filter condition.
         *
         * @param item      The {@link ItemList} element.
         * @return          {@code true} if the element matches the condition, {@code false} otherwise.
         */
        boolean matches(T item);
    }

    /**
     * This {@link Iterator} implementation filters the items of the underlying {@link Iterator}.
     */
    private class Itr implements Iterator<T> {
        private final Iterator<T> mWrapped;
        /**
         * Holds the next matching item, or the one last returned while mNeedSeek is set; null once
         * the wrapped iterator is exhausted.
         */
        private T mNext;
        /** Set once the look-ahead item was returned and the next one has not been sought yet. */
        private boolean mNeedSeek;

        Itr(Iterator<T> wrapped) {
            mWrapped = wrapped;
            // This looks ahead at construction, so the filter already runs before the first
            // hasNext call.
            seekNext();
        }

        private void seekNext() {
            while (mWrapped.hasNext()) {
                T next = mWrapped.next();
                if (mFilter.matches(next)) {
                    mNext = next;
                    return;
                }
            }
            mNext = null;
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
            T result = mNext;
            // The following match is sought only by the next hasNext, so that remove still finds
            // the wrapped iterator at this item.
            mNeedSeek = true;
            return result;
        }

        @Override
        public void remove() {
            if (!mNeedSeek) {
                throw new IllegalStateException();
            }
            mWrapped.remove();
        }
    }

    public FilteredItemList(ItemList<T> list, Filter<T> filter) {
        mList = list;
        mFilter = filter;
    }

    public Iterator<T> iterator() {
        return new Itr(mList.iterator());
    }

    public int size() {
        int result = 0;
        for (T item : mList) {
            if (mFilter.matches(item)) {
                ++result;
            }
        }
        return result;
    }

    public boolean isEmpty() {
        for (T item : mList) {
            if (mFilter.matches(item)) {
                return false;
            }
        }
        return true;
    }


    public T get(int index) {
        for (T item : mList) {
            if (mFilter.matches(item)) {
                // The index counts only matching items, so get(1) returns the second item the
                // filter accepts.
                if (--index < 0) {
                    return item;
                }
            }
        }
        throw new IndexOutOfBoundsException();
    }

    public int indexOf(T o) {
        int index = 0;
        for (T item : mList) {
            if (mFilter.matches(item)) {
                // Items are compared by identity, as ItemList requires. The returned index counts
                // only matching items.
                if (item == o) {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

    public boolean contains(T o) {
        return indexOf(o) >= 0;
    }
}
