package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ViewTreePosition;

/**
 * Encapsulates a text selection within the editor view.
 */
public class ViewTextSelection 
{
	private final ViewTreePosition mStartPosition;
	private final ViewTreePosition mEndPosition;
	private final boolean mForward;
	
	/**
	 * Creates a new text selection instance.
	 * 
	 * @param startPosition
	 * @param endPosition
	 * @param forward
	 */
	public ViewTextSelection(ViewTreePosition startPosition, ViewTreePosition endPosition, 
			boolean forward)
	{
		this.mStartPosition = startPosition;
		this.mEndPosition = endPosition;
		this.mForward = forward;
	}
	
	/**
	 * @return the start position of this selection ordered from start to end
	 */
	public ViewTreePosition getStartPosition()
	{
		return this.mStartPosition;
	}
	
	/**
	 * @return the end position of this selection ordered from start to end
	 */
	public ViewTreePosition getEndPosition()
	{
		return this.mEndPosition;
	}
	
	/**
	 * @return true if the selection was created by a forward selection
	 */
	public boolean isForward()
	{
		return this.mForward;
	}
	
	/**
	 * @param position
	 * 
	 * @return true if the given position is within this selection including start and end position;
	 * otherwise false
	 */
	public boolean isInside(ViewTreePosition position)
	{
		// Both ends are inclusive. This assumes start is not after end, which create guarantees by
		// swapping the positions when needed.
		return this.mStartPosition.compareTo(position) <= 0 && this.mEndPosition.compareTo(position) >= 0;
	}
	
	public boolean isInside (ViewTextSelection selection)
	{
		// Only the endpoints are checked. Because a selection is contiguous, this is enough for
		// containment.
		return isInside(selection.getStartPosition()) && isInside(selection.getEndPosition());
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A forward selection contributes 0 and a backward one contributes 1, matching the
		// mForward comparison in equals.
		result = prime * result + (this.mForward ? 0 : 1);
		result = prime * result + ((this.mStartPosition == null) ? 0 : this.mStartPosition.hashCode());
		result = prime * result + ((this.mEndPosition == null) ? 0 : this.mEndPosition.hashCode());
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
		ViewTextSelection other = (ViewTextSelection)obj;
		if (this.mForward != other.mForward)
			return false;
		// Null positions are allowed here and in hashCode, but isInside dereferences
		// mStartPosition and mEndPosition.
		if (this.mStartPosition == null)
		{
			if (other.mStartPosition != null)
				return false;
		}
		else if (!this.mStartPosition.equals(other.mStartPosition))
			return false;
		if (this.mEndPosition == null)
		{
			if (other.mEndPosition != null)
				return false;
		}
		else if (!this.mEndPosition.equals(other.mEndPosition))
			return false;
		return true;
	}

	/**
	 * Creates the text selection from the given start/end parameters. 
	 * 
	 * @param position1
	 * @param position2
	 * @param forward forward state of the created selection object
	 * 
	 * @return the created selection object; the positions are swapped if forward is false
	 */
	public static ViewTextSelection create(ViewTreePosition position1, ViewTreePosition position2, boolean forward)
	{
		// The forward flag also decides the order. For example, create(a, b, false) yields start
		// b, end a, with isForward false.
		return ViewTextSelection.create(position1, position2, forward, forward);
	}
	
	/**
	 * Creates the text selection from the given start/end parameters. 
	 * 
	 * @param position1
	 * @param position2
	 * @param forward forward state of the created selection object
	 * 
	 * @return the created selection object; the positions are swapped if forwardOrder is false
	 */
	public static ViewTextSelection create(ViewTreePosition position1, ViewTreePosition position2, 
			boolean forward, boolean forwardOrder)
	{
		// forward only records the selection direction. forwardOrder alone decides which position
		// becomes the start.
		return forwardOrder 
			? new ViewTextSelection(position1, position2, forward)
			: new ViewTextSelection(position2, position1, forward);
	}
}
