package de.dorrevia.mtext.tonic.dom.element;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A utility class for {@link ItemList}s providing methods to create {@link ItemList}s
 * and retrieve an {@link Iterator} over an {@link ItemList}.
 *
 * @see ItemList
 */
public class ItemLists {
    /**
     * Creates an {@link Iterator} for an {@link ItemList} object.
     *
     * @param list      The list to get an {@link Iterator} for.
     * @param <T>       The type of the list elements.
     *
     * @return          The {@link Iterator} for the {@link ItemList}.
     */
    public static <T> Iterator<T> itemListIterator(ItemList<T> list) {
        // The iterator works by index and reads size() again on every hasNext call. Over a list
        // whose get is linear, such as FilteredItemList, a full traversal is quadratic.
        return new Iterator<T>() {
            private int mCurrentItemIndex;

            @Override
            public boolean hasNext() {
                return mCurrentItemIndex < list.size();
            }

            @Override
            public T next() {
                if (hasNext()) {
                    // Post-increment returns the current item and moves the cursor past it.
                    return list.get(mCurrentItemIndex++);
                } else {
                    throw new NoSuchElementException("index: " + mCurrentItemIndex + ", list size: " + list.size());
                }
            }

            @Override
            public void remove() {
                // Item lists are immutable, so removing through the iterator is never supported.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Creates a union of an {@link ItemList} and an {@link Object} of the list element type.
     * The union list will contain the elements of the original list first, followed by the additional
     * object.
     *
     * @param list          An {@link ItemList}.
     * @param element       An object to add as last element of the union. May be {@code null} which means
     *                      no element will be added to the list.
     * @param <T>           The type of the elements of {@code list}.
     *
     * @return              The union list.
     */
    public static<T> ItemList<T> union(ItemList<T> list, T element) {

        // A null element returns the given list instance itself, not a wrapper, so null is never
        // appended.
        if (element == null) {
            return list;
        }

        return new ItemList<T>() {
            @Override
            public Iterator<T> iterator() {
                return itemListIterator(this);
            }

            @Override
            public int size() {
                // A list of 3 items gives size 4, with the appended element at index 3.
                return list.size() + 1;
            }

            @Override
            public boolean isEmpty() {
                // Never empty, because a non-null element was appended.
                return false;
            }

            @Override
            public T get(int index) {
                int listSize = list.size();
                if (index < listSize) {
                    return list.get(index);
                } else if (index == listSize) {
                    return element;
                } else {
                    // Negative indices are passed to the wrapped list's get, which decides how to
                    // fail.
                    throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size());
                }
            }

            @Override
            public int indexOf(T o) {
                // The wrapped list is searched first; the appended element is matched by identity
                // only when the wrapped list does not contain the item.
                int index = list.indexOf(o);
                if (index < 0 && o == element) {
                    return size() - 1;
                } else {
                    return index;
                }
            }

            @Override
            public boolean contains(T o) {
                return indexOf(o) >= 0;
            }
        };
    }
}
