package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Holds document lines and tracks at most one base line, a line whose text starts with
 * COMMAND_BASE. add and addAll move a base line to index 0 and drop any earlier base. mBase is
 * compared by identity, and every removal path clears it.
 */
public class BaseAwareList implements Cloneable {

    /**
     * Iterator supporting also add and delete.
     */
    private final class ListIteratorImpl implements ListIterator<DocumentLine> {
        /** index of the next element */
        private int mIndex = 0;
        /**
         * Index of the element last returned by next or previous; -1 until one of them is called
         * and again after remove.
         * remove and set act on this index.
         */
        private int mLastReturned = -1;
        private int mExpectedModCount;

        /**
         * index may equal size(), which places the cursor after the last element. Any value
         * outside 0..size() throws IndexOutOfBoundsException.
         */
        ListIteratorImpl(int index) {
            if (index >= 0 && index <= mData.size()) {
                mIndex = index;
                mExpectedModCount = mData.getModificationCount();
            } else
                throw new IndexOutOfBoundsException("Index out of bounds. Index " + index + " size "
                        + mData.size());
        }

        private void checkForComodification() {
            if (mExpectedModCount != mData.getModificationCount())
                throw new ConcurrentModificationException();
        }

        @Override
        public void add(DocumentLine o) {
            checkForComodification();
            // The cursor is not moved. The line may land at mIndex + 1 (when shifted past the
            // base) or at index 0 (when it is a base line), so the next call to next() does not
            // always return it.
            BaseAwareList.this.add(mIndex, o);
            // Take over the new count so this iterator's own change is not reported as a
            // concurrent modification.
            mExpectedModCount = mData.getModificationCount();
        }

        @Override
        public boolean hasNext() {
            if (mIndex < mData.size())
                return true;
            else
                return false;
        }

        @Override
        public boolean hasPrevious() {
            // The isEmpty check covers a cursor left above 0 after the list was emptied.
            if (mIndex > 0 && !mData.isEmpty())
                return true;
            else
                return false;
        }

        /**
         * Return the next element in sequence.
         * 
         * @exception NoSuchElementException
         *                if no more elements to iterate (call to hasNext()
         *                returns false)
         * @see java.util.Iterator#next()
         */
        @Override
        public DocumentLine next() {
            if (hasNext()) {
                checkForComodification();
                DocumentLine result = get(mIndex);
                mLastReturned = mIndex;
                mIndex++;
                return result;
            } else {
                throw new NoSuchElementException("No next element. Current index is " + mIndex
                        + ",  size is " + mData.size());
            }
        }

        /**
         * Return index of the next element in sequence. Must not be called
         * before hasNext returns true.
         * 
         * @exception NoSuchElementException
         *                if no more elements to iterate (call to hasNext()
         *                returns false)
         * @see java.util.ListIterator#nextIndex()
         */
        @Override
        public int nextIndex() {
            // Unlike ArrayList, this throws at the end instead of returning size().
            if (hasNext())
                return mIndex;
            else
                throw new NoSuchElementException("No next element. Current index is " + mIndex
                        + ",  size is " + mData.size());
        }

        @Override
        public DocumentLine previous() {
            if (hasPrevious()) {
                checkForComodification();
                mIndex--;
                DocumentLine result = get(mIndex);
                mLastReturned = mIndex;
                return result;
            } else {
                throw new NoSuchElementException("No previous element. Current index is " + mIndex
                        + ",  size is " + mData.size());
            }
        }

        /**
         * Return the index of the previous element. Must only be called when
         * hasPrevious() returns true.
         * 
         * @throws NoSuchElementException
         *             if no more elements to iterate (call to hasPrevious()
         *             returns false)
         * @see java.util.ListIterator#previousIndex()
         */
        @Override
        public int previousIndex() {
            if (hasPrevious())
                return mIndex - 1;
            else
                throw new NoSuchElementException("No previous element. Current index is " + mIndex
                        + ",  size is " + mData.size());
        }

        @Override
        public void remove() {
            checkForComodification();
            BaseAwareList.this.remove(mLastReturned);
            if (mLastReturned < mIndex)
                mIndex--;
            mLastReturned = -1;
            mExpectedModCount = mData.getModificationCount();
        }

        /**
         * Replace the last element by the passed element
         */
        @Override
        public void set(DocumentLine o) {
            checkForComodification();
            int baseIndex = mBase == null ? -1 : mData.indexOf(mBase);
            int size = mData.size();
            BaseAwareList.this.set(mLastReturned, o);
            if (mData.size() < size && baseIndex < mIndex) {
                mIndex--;
                if (baseIndex < mLastReturned)
                    mLastReturned--;
            }
            mExpectedModCount = mData.getModificationCount();
        }
    }

    /**
     * ArrayListMod exposes modCount so the iterator can detect outside changes.
     */
    private final ArrayListMod<DocumentLine> mData = new ArrayListMod<DocumentLine>();

    /**
     * The trailing space is part of the prefix, so a line reading exactly ".BASE" is not a base
     * line.
     */
    final static String COMMAND_BASE = ".BASE ";
    private DocumentLine mBase;

    /**
     * Return true if the passed document line is a base line.
     * 
     * @param o
     *            document line
     * @return true if the passed document line is a base line
     */
    private boolean isBase(DocumentLine o) {
        // The check uses the line's toString text, so a null line throws NullPointerException.
        String text = o.toString();
        return text.startsWith(COMMAND_BASE);
    }

    public boolean add(DocumentLine o) {
        if (isBase(o)) {
            addBase(o);
            return true;
        } else
            return mData.add(o);
    }

    /**
     * The requested index is ignored and a base always goes to index 0. The old base is removed by
     * equals, first match only.
     */
    private void addBase(DocumentLine o) {
        // remove base from list.
        if (mBase != null)
            mData.remove(mBase);
        // insert new base at the first position in the list
        mData.add(0, o);
        mBase = o;
    }

    public void add(int index, DocumentLine element) {
        if (isBase(element)) {
            addBase(element);
        } else {
            // avoid inserting non-base lines before the base line
            if (mBase != null && index == 0)
                index++;
            mData.add(index, element);
        }
    }

    // optional methods
    public boolean addAll(BaseAwareList c) {
        return addAll(c.mData);
    }

    /**
     * Returns whether c had any element, not whether the list changed. Each element goes through
     * add, so base lines go to the front.
     */
    public boolean addAll(Collection<? extends DocumentLine> c) {
        Iterator<DocumentLine> it = (Iterator<DocumentLine>) c.iterator();
        boolean result = it.hasNext();
        while (it.hasNext()) {
            add(it.next());
        }
        return result;
    }

    public boolean addAll(int index, BaseAwareList c) {
        return addAll(index, c.mData);
    }

    /**
     * Non-base lines go in one after another, starting at index. A base line goes to index 0 and
     * advances index when its insertion shifts the lines. Example: index 0 and c = [".BASE x", a]
     * gives the base at 0 and a at
     * 1.
     */
    public boolean addAll(int index, Collection<? extends DocumentLine> c) {
        Iterator<DocumentLine> it = (Iterator<DocumentLine>) c.iterator();
        boolean result = it.hasNext();
        while (it.hasNext()) {
            DocumentLine next = it.next();
            if (isBase(next)) {
                boolean hadBase = mBase != null;
                addBase(next);
                // avoid inserting non-base lines before base line
                if (index == 0 || !hadBase)
                    index++;
            } else {
                mData.add(index, next);
                index++;
            }
        }
        return result;
    }

    public void clear() {
        mData.clear();
        mBase = null;
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        BaseAwareList result = new BaseAwareList();
        result.mData.addAll(mData);
        result.mBase = mBase;
        return result;
    }

    public boolean contains(Object elem) {
        return mData.contains(elem);
    }

    public boolean containsAll(Collection<?> c) {
        return mData.containsAll(c);
    }

    public void ensureCapacity(int minCapacity) {
        mData.ensureCapacity(minCapacity);
    }

    public DocumentLine get(int index) {
        return mData.get(index);
    }

    public int indexOf(Object elem) {
        return mData.indexOf(elem);
    }

    public boolean isEmpty() {
        return mData.isEmpty();
    }

    public Iterator<DocumentLine> iterator() {
        return new ListIteratorImpl(0);
    }

    public int lastIndexOf(Object elem) {
        return mData.lastIndexOf(elem);
    }

    public ListIterator<DocumentLine> listIterator() {
        return new ListIteratorImpl(0);
    }

    public ListIterator<DocumentLine> listIterator(int index) {
        return new ListIteratorImpl(index);
    }

    /**
     * mBase is cleared only when the removed element is that same instance.
     */
    public DocumentLine remove(int index) {
        DocumentLine result = mData.remove(index);
        if (result == mBase)
            mBase = null;
        return result;
    }

    public boolean remove(Object o) {
        // remove base pointer if base line is removed
        if (o == mBase)
            mBase = null;
        return mData.remove(o);
    }

    public boolean removeAll(Collection<?> c) {
        // remove base pointer if base line is included in the collection
        if (mBase != null && c.contains(mBase))
            mBase = null;
        return mData.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        // remove base pointer if base line is not included in the collection
        if (mBase != null && !c.contains(mBase))
            mBase = null;
        return mData.retainAll(c);
    }

    public DocumentLine set(int index, DocumentLine element) {
        // Unlike add, the new base keeps the given index. Removing the old base then shifts later
        // lines left. Example: [B, a, b] with set(2, B2) gives [a, B2].
        DocumentLine result = mData.set(index, element);
        if (result == mBase)
            mBase = null;
        if (isBase(element)) {
            // if a line other than the old base was replaced, remove the old
            // base line so only the new one remains
            if (mBase != null && mBase != result)
                mData.remove(mBase);
            mBase = element;
        }
        return result;
    }

    public int size() {
        return mData.size();
    }

    /**
     * Changes through the returned view go straight to the backing list, with no base tracking.
     */
    public List<DocumentLine> subList(int fromIndex, int toIndex) {
        return mData.subList(fromIndex, toIndex);
    }

    public Object[] toArray() {
        return mData.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return mData.toArray(a);
    }

    @Override
    public String toString() {
        return mData.toString();
    }

    public void trimToSize() {
        mData.trimToSize();
    }

    /**
     * Returns null when no base line is tracked.
     */
    DocumentLine getBase() {
        return mBase;
    }

    static class ArrayListMod<E> extends ArrayList<E> {

        /**
         * Constructs an empty list.
         */
        public ArrayListMod() {
            super();
        }

        /**
         * Returns modification count.
         * 
         * @return modification count
         */
        int getModificationCount() {
            // ArrayList increments modCount only on structural changes, so set() is not seen by
            // the iterator's check.
            return modCount;
        }
    }

}
