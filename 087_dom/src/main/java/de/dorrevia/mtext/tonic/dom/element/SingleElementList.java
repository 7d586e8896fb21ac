/*
 * Fixed one-entry list: its size is 1, it is never empty, only index 0 is valid, and its iterator
 * yields the element exactly once and rejects remove.
 */
package de.dorrevia.mtext.tonic.dom.element;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An immutable element list with a single entry.
 *
 * @param <ElementType> the element type
 */
public class SingleElementList<ElementType extends Element> implements ElementList<ElementType> {

    private final ElementType mElement;

    /**
     * The element is stored as given without a null check, so size still reports 1 even for null.
     */
    public SingleElementList(ElementType element) {
        mElement = element;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public ElementType get(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }
        return mElement;
    }

    @Override
    public int indexOf(ElementType o) {
        if (o == null) {
            return -1;
        }
        // Membership uses the argument's equals against the stored element; a null argument is
        // never found.
        return o.equals(mElement) ? 0 : -1;
    }

    @Override
    public Iterator<ElementType> iterator() {
        // Each call returns a new iterator with its own flag, so separate iterations do not affect
        // each other.
        return new Iterator<ElementType>() {
            private boolean mHasNext = true;

            @Override
            public boolean hasNext() {
                return mHasNext;
            }

            @Override
            public ElementType next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                mHasNext = false;
                return mElement;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public boolean contains(ElementType o) {
        return indexOf(o) >= 0;
    }
}
