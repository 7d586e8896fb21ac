/*
 * Wraps a java.util.List and forwards size, lookup and mutation calls straight to it, while
 * iteration goes through ItemLists.itemListIterator. The nullable subclass adds only an isNull
 * flag derived from emptiness. The two shared empty constants are backed by
 * Collections.EMPTY_LIST, which is immutable, so adding to them throws
 * UnsupportedOperationException.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Default list implementation with generic items.
 */
public class DefaultItemList<T> implements ItemList<T> {

    /**
     * Raw shared instance; callers must only read from it.
     */
    public static final ItemList EMPTY_LIST = new DefaultItemList(Collections.EMPTY_LIST);
    public static final ItemList NULLABLE_EMPTY_LIST = new NullableDefaultItemList(Collections.EMPTY_LIST);

    protected final List<T> mList;

    /**
     * Constructs a {@link DefaultItemList} backed by the specified list.
     */
    public DefaultItemList(List<T> list) {
        // The given list is kept, not copied, so later changes through either reference show up in
        // both.
        mList = list;
    }

    /**
     * Constructs an empty {@link DefaultItemList}.
     */
    public DefaultItemList() {
        this(new ArrayList<T>());
    }

    /**
     * Constructs a {@link DefaultItemList} containing the elements of the specified list.
     *
     * @param list     the list whose elements are to be placed into this list.
     */
    public DefaultItemList(ItemList<T> list) {
        // Copies into a fresh ArrayList, so later changes to the source list do not affect this
        // one.
        this(new ArrayList<T>());
        addAll(list);
    }

    @Override
    public Iterator<T> iterator() {
        return ItemLists.itemListIterator(this);
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @Override
    public T get(int index) {
        return mList.get(index);
    }

    @Override
    public int indexOf(T element) {
        return mList.indexOf(element);
    }

    @Override
    public boolean contains(T element) {
        // Relies on the backing list's indexOf, so membership follows equals, not identity.
        return indexOf(element) >= 0;
    }

    public void add(T element) {
        mList.add(element);
    }

    public void add(int index, T element) {
        mList.add(index, element);
    }

    public boolean remove(T element) {
        return mList.remove(element);
    }

    public T remove(int index) {
        return mList.remove(index);
    }

    public void addAll(Collection<T> source) {
        mList.addAll(source);
    }

    public void addAll(int index, Collection<T> source) {
        mList.addAll(index, source);
    }

    /**
     * Appends each item in the source's iteration order, one at a time.
     */
    public void addAll(ItemList<T> source) {
        for (T item : source) {
            mList.add(item);
        }
    }

    /**
     * @return the encapsulated list.
     */
    public List<T> getList() {
        // Returns the backing list itself, so changes to it change this item list.
        return mList;
    }

    @Override
    public String toString() {
        return mList.toString();
    }

    public static final class NullableDefaultItemList<T> extends DefaultItemList<T> implements Nullable {

        public NullableDefaultItemList() {
            super();
        }

        public NullableDefaultItemList(List list) {
            super(list);
        }

        /**
         * An empty nullable list reports itself as null, whether it was built empty or emptied
         * later.
         */
        public boolean isNull() {
            return mList.isEmpty();
        }
    }

}
