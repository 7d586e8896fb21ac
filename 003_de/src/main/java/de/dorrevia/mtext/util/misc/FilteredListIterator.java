/*
 * Presents only those elements of a wrapped ListIterator that an IteratorFilter accepts; with a
 * null filter every call passes straight through. Each filtered call walks the wrapped iterator
 * past rejected elements and steps back once when it finds an accepted one. As a result, queries
 * such as hasNext and nextIndex also move the wrapped cursor over rejected items. add, remove and
 * set are unsupported.
 */
package de.dorrevia.mtext.util.misc;

import java.util.ListIterator;

public class FilteredListIterator<E> implements ListIterator<E> {
    private final ListIterator<E> mIterator;
    private final IteratorFilter<E> mFilter;

    public interface IteratorFilter<E> {
        public boolean accept(E aItem);
    }

    public FilteredListIterator(ListIterator<E> aIterator) {
        this(aIterator, null);
    }

    public FilteredListIterator(ListIterator<E> aIterator, IteratorFilter aFilter) {
        mIterator = aIterator;
        mFilter = aFilter;
    }

    @Override
    public void add(E obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
        if (mFilter == null)
            return mIterator.hasNext();

        while (mIterator.hasNext()) {
            E item = mIterator.next();
            if (mFilter.accept(item)) {
                // Steps back so that the accepted item is the one returned by the next call to
                // next().
                mIterator.previous();
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean hasPrevious() {
        if (mFilter == null)
            return mIterator.hasPrevious();

        while (mIterator.hasPrevious()) {
            E item = mIterator.previous();
            if (mFilter.accept(item)) {
                mIterator.next();
                return true;
            }

        }
        return false;
    }

    /**
     * If no accepted element follows, the wrapped next() eventually throws NoSuchElementException,
     * so call hasNext first.
     */
    @Override
    public E next() {
        if (mFilter == null)
            return mIterator.next();

        E item;
        do {
            item = mIterator.next();
        } while (mFilter.accept(item) == false);

        return item;
    }

    /**
     * Returns the wrapped list's index of the next accepted element, not a position among accepted
     * ones: for [a, B, c] with a filter accepting upper case, a new iterator gives 1. With none
     * left it returns the wrapped nextIndex at the end, here 3.
     */
    @Override
    public int nextIndex() {
        if (mFilter == null)
            return mIterator.nextIndex();

        while (mIterator.hasNext()) {
            E item = mIterator.next();
            if (mFilter.accept(item)) {
                mIterator.previous();
                return mIterator.nextIndex();
            }

        }
        return mIterator.nextIndex();
    }

    @Override
    public E previous() {
        if (mFilter == null)
            return mIterator.previous();

        E item;
        do {
            item = mIterator.previous();
        } while (mFilter.accept(item) == false);

        return item;
    }

    @Override
    public int previousIndex() {
        if (mFilter == null)
            return mIterator.previousIndex();

        while (mIterator.hasPrevious()) {
            E item = mIterator.previous();
            if (mFilter.accept(item)) {
                mIterator.next();
                return mIterator.previousIndex();
            }

        }
        // Returned when no accepted element precedes the cursor; the wrapped cursor is then at the
        // start.
        return -1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(Object obj) {
        throw new UnsupportedOperationException();
    }

}
