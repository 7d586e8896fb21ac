/*
 * Presents one element as a fixed-size ElementList. Size is always 1, get accepts only index 0,
 * and the iterator returns the element once and rejects remove.
 */
package de.dorrevia.mtext.tonic.dom.element;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class SingleElementList<ElementType extends Element> implements ElementList<ElementType> {
    private final ElementType mElement;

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
        // Any index other than 0, including negative ones, is out of range.
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }
        return mElement;
    }

    @Override
    public int indexOf(ElementType o) {
        // A null argument always gives -1; otherwise equals decides between 0 and -1.
        if (o == null) {
            return -1;
        }
        return o.equals(mElement) ? 0 : -1;
    }

    @Override
    public Iterator<ElementType> iterator() {
        return new Iterator<ElementType>() {
            // Each iterator keeps its own flag, so separate iterators each return the element
            // once.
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
                // Clearing the flag before returning makes a second call throw
                // NoSuchElementException.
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
        if (indexOf(o) >= 0) {
            return true;
        }
        return false;
    }
}
