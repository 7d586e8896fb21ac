/*
 * A read-only view of the items between a begin and an end position of a list, used as an element
 * string for the diff code. Each view stores the list it was given, not a copy, and substring
 * returns a new view over the same list. Positions passed to elementAt and substring count from
 * the start of the view, while getBeginIndex and getEndIndex report absolute positions in the
 * list. Equality and hashing depend only on the items inside the view, in order.
 */
package de.dorrevia.mtext.util.diff.string;

import de.dorrevia.mtext.util.diff.core.IDiffString;

import java.util.List;
import java.util.Objects;

/**
 * General purpose <code>IDiffString</code> implementation which can be used for any kind of objects.
 *
 * @param <E> the element type
 */
public class ObjectString<E> implements IDiffString<E>
{
	
	private final List<E> mItems;
	private final int mBeginIndex;
	private final int mEndIndex;
	
	public ObjectString(List<E> items)
	{
		mItems = items;
		mBeginIndex = 0;
		mEndIndex = mItems.size();
	}
	
	/**
	 * beginIndex and endIndex are absolute positions in items, with endIndex exclusive.
	 */
	protected ObjectString(List<E> items, int beginIndex, int endIndex)
	{
		mItems = items;
		mBeginIndex = beginIndex;
		mEndIndex = endIndex;
	}
	
	public List<E> getItems()
	{
		return mItems;
	}
	
	@Override
	public int length()
	{
		return mEndIndex - mBeginIndex;
	}

	@Override
	public E elementAt(int i, E oldElement)
	{
		// oldElement is ignored because the list item itself is returned.
		return mItems.get(mBeginIndex + i);
	}

	@Override
	public ObjectString<E> substring(int beginIndex, int endIndex)
	{
		// The arguments are shifted by this view's own begin: a view over [2, 8) asked for
		// substring(1, 3) covers list positions [3, 5).
		return new ObjectString<>(mItems, mBeginIndex + beginIndex, mBeginIndex + endIndex);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(); 
		sb.append("[");
		
		// Appending the first item on its own keeps the separators between items only; an empty
		// view prints "[]".
		if (mBeginIndex < mEndIndex) {
			sb.append(mItems.get(mBeginIndex));
		}
		
		for (int i = mBeginIndex + 1; i < mEndIndex; i++) {
			sb.append(", ");
			sb.append(mItems.get(i));
		}
		
		sb.append("]");
		return sb.toString();
	}

	@Override
	public int getBeginIndex()
	{
		return mBeginIndex;
	}

	@Override
	public int getEndIndex()
	{
		return mEndIndex;
	}
	
	@Override
	public int hashCode()
	{
		int prime = 31;
		int hash = 1;
		
		int length = length();
		E element = null;
		
		// Only the visible items count, so views at different offsets with equal contents hash
		// alike.
		for (int i = 0; i < length; i++) {
			element = elementAt(i, element);
			hash = hash * prime + Objects.hashCode(element);
		}
		
		return hash;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ObjectString)) {
			return false;
		}

		ObjectString<E> objAsObjectString = (ObjectString<E>)obj;

		int length = length();
		
		if (length != objAsObjectString.length()) {
			return false;
		}
		
		E elementA = null;
		E elementB = null;
		
		for (int i = 0; i < length; i++) {
			elementA = elementAt(i, elementA);
			elementB = objAsObjectString.elementAt(i, elementB);
			
			// The identity test covers two nulls; a null elementA facing a non-null elementB falls
			// through to false.
			if (elementA != elementB) {
				if (elementA == null || !elementA.equals(elementB)) {
					return false;
				}
			}
		}
		
		return true;
	}

}
