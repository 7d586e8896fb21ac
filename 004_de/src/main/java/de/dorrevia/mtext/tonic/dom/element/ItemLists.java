/*
 * ItemLists builds read-only ItemList views that are walked by index. itemListIterator steps
 * through any list by calling size and get. union shows a wrapped list followed by one extra
 * element, and hands earlier indices to the wrapped list. The union view asks the wrapped list for
 * its size on every call, so changes to that list show through. Neither iterator supports removal.
 */
package de.dorrevia.mtext.tonic.dom.element;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class providing method for composing item lists.
 *
 */
public class ItemLists {

    /**
     * The index moves on only after get returns, and hasNext reads size again on each call, so the
     * iterator follows size changes instead of failing fast.
     */
    public static <T> Iterator<T> itemListIterator(ItemList<T> list) {
        return new Iterator<T>() {
            private int mCurrentItemIndex;

            @Override
            public boolean hasNext() {
                return mCurrentItemIndex < list.size();
            }

            @Override
            public T next() {
                if (hasNext()) {
                    return list.get(mCurrentItemIndex++);
                } else {
                    throw new NoSuchElementException("index: " + mCurrentItemIndex + ", list size: " + list.size());
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public static <T> ItemList<T> union(ItemList<T> list, T element) {
        // A null element returns the passed list itself, so null is never appended as an item.
        if (element != null) {
            return new ItemList<T>() {
                @Override
                public Iterator<T> iterator() {
                    return itemListIterator(this);
                }

                @Override
                public int size() {
                    return list.size() + 1;
                }

                @Override
                public boolean isEmpty() {
                    return false;
                }

                @Override
                public T get(int index) {
                    int listSize = list.size();
                    // Example: with a wrapped size of 3, indices 0 to 2 come from the wrapped
                    // list, index 3 is the element and index 4 throws. Negative indices go to the
                    // wrapped list.
                    if (index < listSize) {
                        return list.get(index);
                    } else if (index == listSize) {
                        return element;
                    } else {
                        throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size());
                    }
                }

                @Override
                public int indexOf(T o) {
                    // Identity is checked first, so if the element also occurs in the wrapped
                    // list, the last index is reported rather than the earlier one.
                    if (o == element) {
                        return size() - 1;
                    } else {
                        return list.indexOf(o);
                    }
                }

                @Override
                public boolean contains(T o) {
                    return indexOf(o) >= 0;
                }
            };
        } else {
            return list;
        }
    }
}
