package de.dorrevia.mtext.tonic.view;

import java.util.Arrays;

/**
 * Locates a view by the child indices on the path from the root, plus an offset. Entry 0 is the
 * index below the root, and the root itself has length 0.
 */
public class ViewTreePosition implements Comparable<ViewTreePosition>
{
	private final int mLength;
	private final int[] mPositions;
	private final int mOffset;

	/**
	 * Creates a ViewTreePosition for the given element, built from the child indices
	 * along the path from the root to the element.
	 * <p>
	 * The offset of such an instance is <code>0</code>.
	 */
	public ViewTreePosition(ParentedView element)
	{
		this(element, 0);
	}
	
	/**
	 * The depth is counted first to size the array, then the array is filled from its end while
	 * walking up. Every ancestor must be a BoxView.
	 */
	public ViewTreePosition(ParentedView element, int offset)
	{
		ParentedView parent = element.getParent();
				
		// build the length to create the array
		int cnt = 0;		
		while (parent != null)
		{
			parent = parent.getParent();
			cnt++;
		}
		
		mOffset = offset;
		mLength = cnt;
		mPositions = new int[mLength];
		
		// uptree
		parent = element.getParent();
		ParentedView child = element;
		while(parent != null)
		{
			cnt--;
			mPositions[cnt] = ((BoxView) parent).getChildIndex(child);
			child = parent;
			parent = parent.getParent();
		}	
	}
	
	public ViewTreePosition(int length, int[] positions)
	{
		mLength = length;
		mPositions = positions;		
		mOffset = 0;
	}
	
	public ViewTreePosition(int[] positions, int offset)
	{
		mPositions = positions;
		mLength = mPositions.length;		
		mOffset = offset;
	}

	public int length()
	{
		return mLength;
	}
	
	/**
	 * This returns the internal array, so changing it changes this position.
	 */
	public int[] getPositions()
	{
		return mPositions;
	}
	
	public int getPosition(int index)
	{
		return mPositions[index];
	}
	
	public int getOffset()
	{
		return mOffset;
	}
	
	/**
	 * Orders positions by document order: the first differing index decides, and an ancestor sorts
	 * before its descendants, so [0,2] comes before [0,2,1]. Offsets count only at equal depth.
	 */
	@Override
	public int compareTo(ViewTreePosition other)
	{
		int commonLen = Math.min(mLength, other.mLength);
		for(int i = 0; i < commonLen; i++)
		{
			int res = mPositions[i] - other.mPositions[i];
			if(res != 0)
			{
				return res;
			}
		}
		
		// equal positions till common length
		if(mLength == other.mLength)
		{
			// same depth, decide offset
			return Integer.compare(mOffset, other.mOffset);
		}
		
		// smaller length is smaller position		
		return mLength - other.mLength;
	}
	
	public ParentedView resolve(ParentedView target)
	{
		return resolve(target, mPositions.length);
	}
	
	/**
	 * For a root position this loops zero times and returns the root.
	 */
	public BoxView resolveParent(ParentedView target)
	{
		return (BoxView) resolve(target, mPositions.length - 1);
	}
	
	/**
	 * Method to resolve the {@link ContentView} at this position in the tree of the given view.
	 * An {@link ImageView} inside an inline image box is wrapped into an {@link InlineObjectView}.
	 */
	public ContentView resolveContentView(ParentedView target)
	{
		ParentedView view = resolveOrNull(target);
		if(view instanceof ContentView)
		{
			return (ContentView) view;
		}
		else
		{
			if(view instanceof ImageView)
			{// check, if it is an inline image
				ImageBoxView box = (ImageBoxView) view.getParent();
				if(box.isInlineImage())
				{
					return new InlineObjectView(view);
				}
			}
		}
		return null;
	}
	
	/**
	 * Any exception while resolving falls back to the given element.
	 */
	public ParentedView resolveDefaultElement(ParentedView defaultElement)
	{
		try
		{
			return resolve(defaultElement);
		}
		catch(Exception e)
		{
			// use the default
			return defaultElement;
		}		
	}
	
	/**
	 * Always starts from the root of the target's tree, whichever view is passed. An index out of
	 * range, or a non-box on the path, gives null.
	 */
	public ParentedView resolveOrNull(ParentedView target)
	{
		ParentedView element = target;
		while(element.getParent() != null)
		{
			element = element.getParent();
		}
				
		for(int i = 0; i < mPositions.length; i++)
		{
			if(element instanceof BoxView)
			{
				BoxView p = (BoxView) element;
				if(p.getChildCount() > mPositions[i])
				{
					element = p.getChild(mPositions[i]);
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}	
		
		return element;
	}
	
	/**
	 * Non-box views on the path are left in place, so the walk stays on them.
	 */
	private ParentedView resolve(ParentedView target, int lastIndex)
	{
		ParentedView element = target;
		while(element.getParent() != null)
		{
			element = element.getParent();
		}
		
		for(int i = 0; i < lastIndex; i++)
		{
			if(element instanceof BoxView)
			{
				element = ((BoxView) element).getChild(mPositions[i]);
			}
		}		
		return element;
	}
	
	/**
	 * Unlike equals, this ignores the offset.
	 */
	public boolean equalElement(ViewTreePosition other)
	{
		return Arrays.equals(mPositions, other.mPositions);
	}
	
	/**
	 * Keeps the shared prefix with offset 0; for example, [0,2,1] and [0,2,3] give [0,2].
	 */
	public static ViewTreePosition getClosestCommonParent(ViewTreePosition t1, ViewTreePosition t2)
	{
		int minLength = (Math.min(t1.mLength, t2.mLength) - 1);
		int commonLen = 0;
		for(int i = 0; i <= minLength; i++)
		{
			if(t1.mPositions[i] != t2.mPositions[i])
				break;
			commonLen++;
		}
		return new ViewTreePosition(commonLen, Arrays.copyOf(t1.mPositions, commonLen)); 
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + mOffset;
		for(int i = 0; i < mLength; i++)
			result = prime * result + mPositions[i];
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ViewTreePosition other = (ViewTreePosition) obj;		
		if (mLength != other.mLength)
			return false;
		for(int i = 0; i < mLength; i++)
		{
			if(mPositions[i] != other.mPositions[i])
				return false;
		}		
		if (mOffset != other.mOffset)
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "ViewTreePosition [mLength=" + mLength + ", mPositions=" + Arrays.toString(mPositions) + ", mOffset=" + mOffset + "]";
	}
	
	/**
	 * True only for a strict, non-root ancestor. Because equals also compares offsets, this
	 * position must have offset 0.
	 */
	public boolean isInParentTreeOf(ViewTreePosition pos)
	{
		if(mLength < pos.mLength && mLength != 0)
		{
			ViewTreePosition parentPosition = getClosestCommonParent(this, pos);
			return equals(parentPosition);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Unlike compareTo, a descendant counts as before its ancestor here, while the ancestor is not
	 * before it. Equal paths are neither before nor after.
	 */
	public boolean isBefore(ViewTreePosition checkPosition)
	{
		int checkPositionsSize = checkPosition.mPositions.length;
		for(int i = 0, sizei = this.mPositions.length; i < sizei; i++)
		{
			if(checkPositionsSize <= i)
			{ // this position lies deeper below checkPosition and counts as before it
				return true;
			}
			
			int pos = this.mPositions[i];
			int checkPos = checkPosition.mPositions[i];
			if(pos > checkPos)
			{
				return false;
			}
			else if(pos < checkPos)
			{
				return true;
			}
			// positions are equal, continue with iteration
		}
		
		// this position is not before checkPosition
		return false;
	}
	
	public boolean isAfter(ViewTreePosition checkPosition)
	{
		int checkPositionsSize = checkPosition.mPositions.length;
		for(int i = 0, sizei = this.mPositions.length; i < sizei; i++)
		{
			if(checkPositionsSize <= i)
			{ // this position lies deeper below checkPosition and is thus not after it
				return false;
			}
			
			int pos = this.mPositions[i];
			int checkPos = checkPosition.mPositions[i];
			if(pos > checkPos)
			{
				return true;
			}
			else if(pos < checkPos)
			{
				return false;
			}
			// positions are equal, continue with iteration
		}
		
		// this position is not after checkPosition
		return false;
	}
	
	/**
	 * The two field markers map to 0 (start) and 1 (end); other offsets pass through unchanged.
	 */
	public int getNormalizedOffset()
	{
		int normalizedOffset;
		switch(mOffset)
		{// is the offset indicating the beginning of a control field?
			case Integer.MIN_VALUE:
			{
				normalizedOffset = 0;
				break;
			}// is the offset indicating the end of the span?
			case Integer.MAX_VALUE:
			{
				normalizedOffset = 1;
				break;
			}
			default:
			{// normal offset inside the span
				normalizedOffset = mOffset;
				break;
			}
		}
		return normalizedOffset;
	}
	
	public boolean isFieldPosition()
	{
		boolean result = false; 
		switch(mOffset)
		{// is the offset one of the special field markers?
			case Integer.MIN_VALUE:
			case Integer.MAX_VALUE:
			{
				result = true;
				break;
			}
			default:
			{// normal offset inside the span
				break;
			}
		}
		return result;
	}
}
