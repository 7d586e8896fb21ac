package de.dorrevia.mtext.tonic.dom.element;

import java.util.Collections;
import java.util.Iterator;

/**
 * Item list which contains no items. One shared instance serves every item type.
 *
 * @param <T> The type of the list elements.
 */
public class EmptyItemList<T> implements ItemList<T>
{
	private static final EmptyItemList INSTANCE = new EmptyItemList();

	@SuppressWarnings("unchecked")
	public static <T> ItemList<T> getInstance()
	{
		return INSTANCE;
	}

	protected EmptyItemList()
	{
	}

	@Override
	public Iterator<T> iterator()
	{
		return Collections.emptyIterator();
	}

	@Override
	public int size()
	{
		return 0;
	}

	@Override
	public boolean isEmpty()
	{
		return true;
	}

	/**
	 * Every index is out of range, including 0.
	 */
	@Override
	public T get(int index)
	{
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
	}

	@Override
	public int indexOf(T item)
	{
		return -1;
	}

	@Override
	public boolean contains(T item)
	{
		return false;
	}
}
