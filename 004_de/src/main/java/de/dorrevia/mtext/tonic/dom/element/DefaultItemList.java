package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.serialize.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A straight-forward default ItemList implementation that simply delegates its
 * methods to a <tt>List</tt> instance holding the content.
 * <p>
 * 
 * In addition, a convenience class <tt>NullableDefaultItemList</tt> is
 * provided.
 * 
 * @see NullableDefaultItemList
 */
public class DefaultItemList<T> implements ItemList<T> {
	/**
	 * Shared instances backed by Collections.EMPTY_LIST, so any add or remove on them throws
	 * UnsupportedOperationException.
	 */
	public final static ItemList EMPTY_LIST;
	public final static ItemList NULLABLE_EMPTY_LIST;

	protected final List<T> mList;

	/**
	 * The list is stored as given, not copied; changes through either reference are seen by both.
	 */
	public DefaultItemList(List<T> list) {
		this.mList = list;
	}

	public DefaultItemList() {
		this(new ArrayList<T>());
	}

	/**
	 * Copies the items into a new ArrayList, so the source ItemList is not shared.
	 */
	public DefaultItemList(ItemList<T> itemList) {
		this(new ArrayList<T>());
		addAll(itemList);
	}

	/**
	 * Returns an iterator over the items, obtained from
	 * {@link ItemLists#itemListIterator}.
	 */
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
	public boolean contains(T o) {
		// Uses indexOf, so membership follows the items' equals().
		if (indexOf(o) >= 0)
			return true;

		return false;
	}

	@Override
	public T get(int index) {
		return mList.get(index);
	}

	@Override
	public int indexOf(T o) {
		return mList.indexOf(o);
	}

	public void add(T o) {
		mList.add(o);
	}

	public void add(int index, T o) {
		mList.add(index, o);
	}

	public boolean remove(T o) {
		return mList.remove(o);
	}

	public T remove(int index) {
		return mList.remove(index);
	}

	public void addAll(Collection<T> c) {
		mList.addAll(c);
	}

	public void addAll(int index, Collection<T> c) {
		mList.addAll(index, c);
	}

	/**
	 * Goes through the source's iterator() rather than its backing list.
	 */
	public void addAll(ItemList<T> itemList) {
		for (T t : itemList) {
			mList.add(t);
		}
	}

	public List<T> getList() {
		return mList;
	}

	@Override
	public String toString() {
		return mList.toString();
	}

	// *******************************************************************************************
	// ******************************************** Inner Classes
	// ********************************************
	// *******************************************************************************************

	/**
	 * A convenience class, which implements the <tt>Nullable</tt> Interface in
	 * addition. Semantic is best explained as follows: It is a container, which
	 * is present, and which is to be seen by the outside as "not existent".
	 */
	public static final class NullableDefaultItemList<T> extends
			DefaultItemList<T> implements Nullable {
		/**
		 * Gets a fresh ArrayList through the implicit super() call.
		 */
		public NullableDefaultItemList() {
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public NullableDefaultItemList(List list) {
			super(list);
		}

		@Override
		public boolean isNull() {
			// An empty list reports itself as null to Nullable consumers even though the instance
			// exists.
			return mList.isEmpty();
		}
	}

	static {
		// Assigned here rather than at declaration; both share the one immutable empty backing
		// list.
		EMPTY_LIST = new DefaultItemList(Collections.EMPTY_LIST);
		NULLABLE_EMPTY_LIST = new NullableDefaultItemList(
				Collections.EMPTY_LIST);
	}
}
