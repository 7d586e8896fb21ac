/*
 * Walks several list iterators one after another as if they were a single sequence. mCurrentArray
 * and mCurrent track the active iterator, and hasMore and hasLess move it forward or back,
 * skipping empty ones, before each step. Past either end, next and previous return null instead of
 * throwing. Indexes come from the active iterator alone.
 */
package de.dorrevia.mtext.client.impl.server;

import java.util.ListIterator;

public class MultiArrayListIterator implements ListIterator {
    int mCurrentArray = -1;
    ListIterator mCurrent = null;
    ListIterator[] mArrays;

    MultiArrayListIterator(ListIterator[] arrays) {
        this.mArrays = arrays;
    }

    public boolean hasNext() {
        if (!this.hasMore()) {
            return false;
        } else {
            return this.mCurrent.hasNext();
        }
    }

    protected boolean hasMore() {
        if (this.mCurrent == null) {
            this.nextArray();
        } else if (!this.mCurrent.hasNext()) {
            this.nextArray();
        }

        return this.mCurrent == null ? false : this.mCurrent.hasNext();
    }

    protected boolean hasLess() {
        if (this.mCurrent == null) {
            return false;
        } else {
            if (!this.mCurrent.hasPrevious()) {
                this.prevArray();
            }

            return this.mCurrent == null ? false : this.mCurrent.hasPrevious();
        }
    }

    /**
     * Recurses past iterators that have no further element. At the last iterator it returns false
     * but leaves mCurrent on it, so hasMore still reports false.
     */
    protected boolean nextArray() {
        if (this.mCurrentArray + 1 >= this.mArrays.length) {
            return false;
        } else {
            ++this.mCurrentArray;
            this.mCurrent = this.mArrays[this.mCurrentArray];
            return this.mCurrent.hasNext() ? true : this.nextArray();
        }
    }

    protected boolean prevArray() {
        // Stops at the first iterator. Before any forward step mCurrent is null and hasLess has
        // already returned false, so this method is never reached with -1.
        if (this.mCurrentArray == 0) {
            return false;
        } else {
            --this.mCurrentArray;
            this.mCurrent = this.mArrays[this.mCurrentArray];
            return this.mCurrent.hasPrevious() ? true : this.prevArray();
        }
    }

    public Object next() {
        return this.hasMore() ? this.mCurrent.next() : null;
    }

    public void remove() {
        if (this.mCurrent != null) {
            this.mCurrent.remove();
        }

    }

    public boolean hasPrevious() {
        if (!this.hasLess()) {
            return false;
        } else {
            return this.mCurrent.hasPrevious();
        }
    }

    public int nextIndex() {
        // Outside the active iterator's range it returns mArrays.length, for example 2 for two
        // chained iterators.
        return (this.mCurrent != null || this.hasMore()) && this.mCurrent.hasNext() ? this.mCurrent.nextIndex() : this.mArrays.length;
    }

    public Object previous() {
        return this.hasLess() ? this.mCurrent.previous() : null;
    }

    public int previousIndex() {
        return this.mCurrent != null && this.mCurrent.hasPrevious() ? this.mCurrent.previousIndex() : -1;
    }

    public void set(Object obj) {
        throw new UnsupportedOperationException();
    }

    public void add(Object obj) {
        throw new UnsupportedOperationException();
    }
}
