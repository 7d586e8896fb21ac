/*
 * Keeps an ordered list of document lines in an ArrayList and tracks in mBase the line whose text
 * starts with ".BASE ". The add methods route such a line through addBase, which drops the
 * previous base and inserts the new one at position 0. The remove, retain, clear and set methods
 * clear or replace mBase when the tracked line leaves the list. Query methods delegate straight to
 * the backing list. The inner iterator walks that list by index and detects outside changes
 * through the modification count that ArrayListMod exposes.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Implements a list class for {@link DocumentLine} objects. Nodes that
 * represent a ".BASE ..." entry are dealt with in a special way: For each base
 * you want to add using one of the add methods, the old base is removed and the
 * base is added as first element.
 */
public class BaseAwareList implements Cloneable {
	private final ArrayListMod<DocumentLine> mData = new ArrayListMod<>(); 
	static final String COMMAND_BASE = ".BASE "; 
	/**
	 * Compared with == in remove and set, while the backing list's own removal uses equals.
	 */
	private DocumentLine mBase;
	
	/**
	 * The line's toString() text must begin with ".BASE ", including the trailing space; a null
	 * line throws NullPointerException.
	 */
	private boolean isBase(DocumentLine o) {
		String text = o.toString();
		return text.startsWith(COMMAND_BASE); 
	}
	
    public boolean add(DocumentLine o) {
    	if (isBase(o)) {
    		addBase(o);
    		return true;
    	}
    	return mData.add(o);
    }
    
    /**
     * Removing the old base before inserting at 0 keeps the base in front: adding B2 to [B1, a]
     * gives [a] and then [B2, a].
     */
    private void addBase(DocumentLine o) {
    	if (mBase != null) {
    		mData.remove(mBase);
    	}
		mData.add(0, o);
    	mBase = o;
    }
    
    /**
     * The index is ignored for base lines. With a base present, a non-base line asked for index 0
     * goes to index 1, so it cannot land before the base: add(0, x) on [B, a] gives [B, x, a].
     */
    public void add(int index, DocumentLine element) {
    	if (isBase(element)) {
    		addBase(element);
    	}
    	else {
    		if (mBase != null && index == 0) {
    			index++;
    		}
    		mData.add(index, element);
    	}
    }
    
    public boolean addAll(BaseAwareList c) {
    	return addAll(c.mData);
    }
    
    /**
     * Returns true whenever c has at least one element, even when a base line only replaces the
     * previous base instead of growing the list.
     */
    public boolean addAll(Collection<? extends DocumentLine> c) {
    	Iterator<? extends DocumentLine> it = c.iterator();
    	boolean result = it.hasNext();
    	while (it.hasNext()) {
    		add(it.next());
    	}
    	return result;
    }
    
    public boolean addAll(int index, BaseAwareList c) {
    	return addAll(index, c.mData);
    }
    
    public boolean addAll(int index, Collection<? extends DocumentLine> c) {
    	Iterator<? extends DocumentLine> it = c.iterator();
    	boolean result = it.hasNext();
    	while (it.hasNext()) {
    		DocumentLine next = it.next();
    		if (isBase(next)) {
    			boolean hadBase = mBase != null;
    			addBase(next);
    	    	// At index 0, or when the new base shifted the lines, the insertion point moves past
    	    	// the new base, so the following lines land after it.
    	    	if (index == 0 || !hadBase) {
	    			index++;
    	    	}
    		}
    		else {
	    		// Non-base lines go in at the running index, which then advances so the
	    		// collection's order is kept: inserting [x, y] at 1 into [a, b] gives [a, x, y,
	    		// b].
	    		mData.add(index, next);
	    		index++;
    		}
    	}
    	return result;
    }
    
    public void clear() {
		mData.clear();
    	mBase = null;
    }
    
	@Override
	public Object clone() {
		BaseAwareList result = new BaseAwareList();
		result.mData.addAll(mData);
		result.mBase = mBase;
		return result;
	}

	public boolean contains(Object elem) {
		return mData.contains(elem);
	}

	public boolean containsAll(Collection<?> c) {
		return mData.containsAll(c);
	}

	public void ensureCapacity(int minCapacity) {
		mData.ensureCapacity(minCapacity);
	}
	
	public DocumentLine get(int index) {
		return mData.get(index);
	}

	public int indexOf(Object elem) {
		return mData.indexOf(elem);
	}

	public boolean isEmpty() {
		return mData.isEmpty();
	}

	public Iterator<DocumentLine> iterator() {
		return new ListIteratorImpl(0);
	}

	public int lastIndexOf(Object elem) {
		return mData.lastIndexOf(elem);
	}

	public ListIterator<DocumentLine> listIterator() {
		return new ListIteratorImpl(0);
	}

	public ListIterator<DocumentLine> listIterator(int index) {
		return new ListIteratorImpl(index);
	}

	public DocumentLine remove(int index) {
		DocumentLine result = mData.remove(index);
		if (result == mBase) {
			mBase = null;
		}
		return result;
	}
	
	public boolean remove(Object o) {
		// Checked by identity before removing, since the backing list removes by equals.
		if (o == mBase) {
			mBase = null;
		}
		return mData.remove(o);
	}

	public boolean removeAll(Collection<?> c) {
		if (mBase != null && c.contains(mBase)) {
			mBase = null;
		}
		return mData.removeAll(c);
	}
	
	public boolean retainAll(Collection<?> c) {
		if (mBase != null && !c.contains(mBase)) {
			mBase = null;
		}
		return mData.retainAll(c);
	}

	/**
	 * The new element keeps the given position even when it is a base. Any other tracked base is
	 * removed, so the list shrinks by one: set(2, B2) on [B1, a, b] gives [B1, a, B2] and then [a,
	 * B2], with mBase = B2.
	 */
	public DocumentLine set(int index, DocumentLine element) {
		DocumentLine result = mData.set(index, element);
		if (result == mBase) {
			mBase = null;
		}
		if (isBase(element)) {
			if (mBase != null && mBase != result) {
				mData.remove(mBase);
			}
			mBase = element;
		}
		return result;
	}

	public int size() {
		return mData.size();
	}

	public List<DocumentLine> subList(int fromIndex, int toIndex) {
		return mData.subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return mData.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return mData.toArray(a);
	}

	@Override
	public String toString() {
		return mData.toString();
	}

	public void trimToSize() {
		mData.trimToSize();
	}

	/**
	 * Reads and writes through the outer class, so add and set keep the base rules. mIndex is the
	 * next position to read; mLastReturned is the position last returned by next or previous, or
	 * -1.
	 */
	private final class ListIteratorImpl implements ListIterator<DocumentLine> {
		private int mIndex = 0;
		private int mLastReturned = -1;
		private int mExpectedModCount;
		
		ListIteratorImpl(int index) {
			if (index < 0 || index > mData.size()) {
				throw new IndexOutOfBoundsException("Index out of bounds. Index " + index + " size " + mData.size()); 
			}
			mIndex = index;
			mExpectedModCount = mData.getModificationCount();
		}
		
		private void checkForComodification() {
			if (mExpectedModCount != mData.getModificationCount()) {
				throw new ConcurrentModificationException();
			}
		}
		
		public void add(DocumentLine o) {
			checkForComodification();
			BaseAwareList.this.add(mIndex, o);
    		mExpectedModCount = mData.getModificationCount();
		}

		public boolean hasNext() {
			return mIndex < mData.size();
		}

		public boolean hasPrevious() {
			return mIndex > 0 && !mData.isEmpty();
		}

		public DocumentLine next() {
			if (!hasNext()) {
				throw new NoSuchElementException("No next element. Current index is " + mIndex + ",  size is " + mData.size()); 
			}
			checkForComodification();
			DocumentLine result = BaseAwareList.this.get(mIndex);
			mLastReturned = mIndex;
			mIndex++;
			return result;
		}

		public int nextIndex() {
			if (!hasNext()) {
				throw new NoSuchElementException("No next element. Current index is " + mIndex + ",  size is " + mData.size()); 
			}
			return mIndex;
		}

		public DocumentLine previous() {
			if (!hasPrevious()) {
				throw new NoSuchElementException("No previous element. Current index is " + mIndex + ",  size is " + mData.size()); 
			}
			checkForComodification();
			mIndex--;
			DocumentLine result = BaseAwareList.this.get(mIndex);
			mLastReturned = mIndex;
			return result;
		}

		public int previousIndex() {
			if (!hasPrevious()) {
				throw new NoSuchElementException("No previous element. Current index is " + mIndex + ",  size is " + mData.size()); 
			}
			return mIndex-1;
		}

		public void remove() {
			checkForComodification();
			// Before the first next() or previous(), and again after a remove, mLastReturned is -1
			// and the removal fails with IndexOutOfBoundsException.
			BaseAwareList.this.remove(mLastReturned);
			// After next() the removed element sat before the cursor, so the cursor steps back;
			// after previous() mLastReturned equals mIndex and the cursor stays.
			if (mLastReturned < mIndex) {
				mIndex--;
			}
			mLastReturned = -1;
    		mExpectedModCount = mData.getModificationCount();
		}

		public void set(DocumentLine o) {
			checkForComodification();
			int baseIndex = mBase == null ? -1 : mData.indexOf(mBase);
			int size = mData.size();
			BaseAwareList.this.set(mLastReturned, o);
			// Example: on [B1, a, b] after two next() calls, mIndex is 2 and mLastReturned is 1.
			// set(B2) leaves [B2, b], so mIndex becomes 1 and mLastReturned 0, again pointing at
			// B2.
			if (mData.size() < size && baseIndex < mIndex) {
				mIndex--;
				if (baseIndex < mLastReturned) {
					mLastReturned--;
				}
			}
    		mExpectedModCount = mData.getModificationCount();
		}
	}
	
	static class ArrayListMod<E> extends ArrayList<E> {
		public ArrayListMod() {
			super();
		}
		
		int getModificationCount() {
			return modCount;
		}
	}

	DocumentLine getBase() {
		return mBase;
	}
}
