/*
 * Wraps a ListIterator so callers can walk it both ways and read its indexes, while any change
 * through the view fails. Every read or move call is passed straight to the wrapped iterator, so
 * the view shares its position. remove, set and add always throw UnsupportedOperationException
 * without touching the wrapped iterator.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.ReadOnlyListIterator;

import java.util.ListIterator;

/**
 * A read-only view of a list iterator: moves and reads go to the wrapped iterator, changes are
 * refused.
 */
public class ReadOnlyListIteratorImpl<E> implements ReadOnlyListIterator<E>
{
	/**
	 * The wildcard type lets an iterator over a subtype of E be exposed as an iterator of E.
	 */
	private final ListIterator<? extends E> mIterator;

	public ReadOnlyListIteratorImpl(ListIterator<? extends E> iterator)
	{
		mIterator = iterator;
	}

	@Override
	public boolean hasNext()
	{
		return mIterator.hasNext();
	}

	@Override
	public E next()
	{
		return mIterator.next();
	}

	@Override
	public boolean hasPrevious()
	{
		return mIterator.hasPrevious();
	}

	@Override
	public E previous()
	{
		return mIterator.previous();
	}

	@Override
	public int nextIndex()
	{
		return mIterator.nextIndex();
	}

	@Override
	public int previousIndex()
	{
		return mIterator.previousIndex();
	}

	@Override
	public void remove() throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(E o) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(E o) throws UnsupportedOperationException
	{
		throw new UnsupportedOperationException();
	}
}
