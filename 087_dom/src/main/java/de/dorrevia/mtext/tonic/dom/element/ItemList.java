package de.dorrevia.mtext.tonic.dom.element;

import java.util.AbstractList;
import java.util.List;

/**
 * An abstraction for an immutable list of some type. This interface mirrors the interface of {@link java.util.List}.
 * but does not allow to modify the list.
 *
 * @param <T>        The type of the list elements.
 */
public interface ItemList<T> extends Iterable<T> {
    /**
     * Returns the number of elements in the list.
     *
     * @return       List size.
     */
    int size();

    /**
     * Checks to see if the list is empty.
     *
     * @return      {@code true} if the list is empty, {@code false} otherwise.
     */
    boolean isEmpty();

    /**
     * Returns the element at a specific position.
     *
     * @param index     The list position.
     * @return          The list element.
     */
    T get(int index);

    /**
     * Returns the index of the first occurrence of an item in the list. The comparison uses the {@code ==}
     * operator.
     *
     * @param item      The item.
     * @return          The index of the item in the list or -1 if the item is not in the list.
     */
    int indexOf(T item);

    /**
     * Checks to see if a list contains specific element. The comparison uses the {@code ==} operator.
     *
     * @param item      The item.
     * @return          {@code true} if the element is in the list, {@code false} otherwise.
     */
    boolean contains(T item);

    /**
     * Gives a {@link List} view of the list. The result should be treated as if it was an immutable list and
     * list modifications should not be reflected in an existing {@link List} object.
     *
     * @apiNote      This method is not expected to copy the list contents. It only returns
     * an object implementing the {@link List} interface that accesses the {@link ItemList}
     * content.
     *
     * @return      A {@link List} view of the list.
     */
    default List<T> asList() {
        // The view reads the list live through get and size. AbstractList makes it read-only, so
        // set, add and remove throw UnsupportedOperationException. Unlike the identity-based
        // methods of this interface, its indexOf and contains compare with equals.
        return new AbstractList<T>() {
            @Override
            public T get(int index) {
                return ItemList.this.get(index);
            }

            @Override
            public int size() {
                return ItemList.this.size();
            }
        };
    }
}
