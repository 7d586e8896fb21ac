/*
 * Iterates over several iterators one after another, in the order they were added, moving an index
 * past each exhausted one; removal is not supported.
 */
package de.dorrevia.mtext.format.intermediate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CompoundIterator<E> implements Iterator<E> {
	private final List<Iterator<E>> mIterators = new ArrayList<Iterator<E>>();
    private int mIteratorIndex = 0;

    public void addIterator(Iterator<E> iterator) {
    	mIterators.add(iterator);
    }
    
	@Override
	public boolean hasNext() {
        boolean hasNext = false;
        // Moves the index past empty iterators, so hasNext reports true only while a remaining
        // iterator still has an element.
        while (mIteratorIndex < mIterators.size() && !(hasNext = mIterators.get(mIteratorIndex).hasNext())) {
        	mIteratorIndex++;
        }
		return hasNext;
	}

	@Override
	public E next() {
		E result = null;
		// When hasNext was not called first, a NoSuchElementException from an exhausted iterator
		// moves on to the next one; it is rethrown only from the last iterator.
		while (mIteratorIndex < mIterators.size()) {
			try {
				result = mIterators.get(mIteratorIndex).next();
				break;
			} catch (NoSuchElementException e) {
				mIteratorIndex++;
				if (mIteratorIndex >= mIterators.size()) {
					throw e;
				}
			}
		}
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
