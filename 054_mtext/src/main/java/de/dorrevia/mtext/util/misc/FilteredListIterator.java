package de.dorrevia.mtext.util.misc;

import java.util.ListIterator;

/**
 * An iterator-decorator that filters the accessed elements through an filter instance
 * 
 */
public class FilteredListIterator<E> implements ListIterator<E> {

	private final ListIterator<E> mIterator;
	
	private final IteratorFilter<E> mFilter;
	
	/**
	 * Filter instances have to provide an accept method
	 */
	public interface IteratorFilter<E> {
		boolean accept(E obj);
	}
	
	/**
	 * Constructor for elements without a filter; all elements are visible.
	 */
	public FilteredListIterator(ListIterator<E> it) {
		// With a null filter every call is forwarded unchanged.
		this(it, null);
	}
	
	/**
	 * Create a new filtered iterator instance.
	 * @param it The iterator to filter
	 * @param activeValueHandler The filter to apply. It may be null, all
	 * 		elements are visible in this case. 
	 */
	public FilteredListIterator(ListIterator<E> it, IteratorFilter activeValueHandler) {
		mIterator = it;
		mFilter = activeValueHandler;
	}
	
	/**
	 * @see java.util.ListIterator#add(java.lang.Object)
	 */
	public void add(E obj) {
		// Structural changes are not supported through this iterator.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see java.util.ListIterator#hasNext()
	 */
	public boolean hasNext() {
		if (mFilter == null) {
			return mIterator.hasNext();
		} 
		E forSave;
		// Rejected elements are stepped over; when the filter matches nothing, the underlying
		// cursor is left at the end.
		while (mIterator.hasNext()) {
			forSave = mIterator.next();
			if (mFilter.accept(forSave)) {
				// Stepping back undoes the look-ahead, so the next call to next returns this
				// accepted element.
				mIterator.previous();
				return true;
			}
		}
		return false;
	}

	/**
	 * @see java.util.ListIterator#hasPrevious()
	 */
	public boolean hasPrevious() {
		if (mFilter == null) {
			return mIterator.hasPrevious();
		} 
		E forSave;
		while (mIterator.hasPrevious()) {
			forSave = mIterator.previous();
			if (mFilter.accept(forSave)) {
				// Stepping forward again leaves the accepted element as the one previous returns.
				mIterator.next();
				return true;
			}
		}
		return false;
	}
	/**
	 * @see java.util.ListIterator#next()
	 */
	public E next() {
		if (mFilter == null) {
			return mIterator.next();
		} 
		E forSave;
		// When no accepted element remains, the underlying next throws NoSuchElementException.
		do {
			forSave = mIterator.next();
		} while (!mFilter.accept(forSave));
		return forSave;
	}

	/**
	 * @see java.util.ListIterator#nextIndex()
	 */
	public int nextIndex() {
		if (mFilter == null) {
			return mIterator.nextIndex();
		} 
		E forSave;
		while (mIterator.hasNext()) {
			forSave = mIterator.next();
			if (mFilter.accept(forSave)) {
				mIterator.previous();
				// This is the index in the underlying list, not a count of accepted elements; with
				// accepted elements at 0 and 3, it gives 3 after the first next.
				return mIterator.nextIndex();
			}
		}
		return mIterator.nextIndex();
	}

	/**
	 * @see java.util.ListIterator#previous()
	 */
	public E previous() {
		if (mFilter == null) {
			return mIterator.previous();
		} 
		E forSave;
		do {
			forSave = mIterator.previous();
		} while (!mFilter.accept(forSave));
		return forSave;
	}

	/**
	 * @see java.util.ListIterator#previousIndex()
	 */
	public int previousIndex() {
		if (mFilter == null) {
			return mIterator.previousIndex();
		} 
		E forSave;
		while (mIterator.hasPrevious()) {
			forSave = mIterator.previous();
			if (mFilter.accept(forSave)) {
				mIterator.next();
				return mIterator.previousIndex();
			}
		}
		// -1 only when no accepted element precedes; the cursor is then at the start.
		return -1;
	}

	/**
	 * @see java.util.ListIterator#remove()
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see java.util.ListIterator#set(java.lang.Object)
	 */
	public void set(E o) {
		throw new UnsupportedOperationException();
	}

}
