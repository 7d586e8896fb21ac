/*
 * Immutable rectangle stored as left, top, width and height in integer device coordinates, with
 * right and bottom derived by adding the extents. Hit and overlap tests treat every edge as
 * inside, and equality and hashing use all four stored values.
 */
package de.dorrevia.mtext.editor.device;

/** This class defines a mathematical rectangle in device specific coordinates.
 */
public class Rectangle {

	private final int mTop, mLeft, mWidth, mHeight;
	
	public Rectangle( int left, int top, int width, int height)
	{
		super();
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
	}

	public int getTop() {
		return mTop;
	}
	
	public int getLeft() {
		return mLeft;
	}
	
	public int getRight() {
		return mLeft + mWidth;
	}
	
	public int getBottom() {
		return mTop + mHeight;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public boolean containsCoordinate( int x, int y)
	{
		// Both bounds are inclusive, so in rect(0,0,10,10) the point (10,10) counts as contained.
		if ( (x < mLeft) || (x > mLeft+mWidth) )
			return false;
		else if ( (y < mTop) || (y > mTop+mHeight) )
			return false;
		else
			return true;
	}

	public boolean checkIntersection( int left, int top, int width, int height)
	{
		// Returns false only when the two areas are separated on some axis. Shared edges count as
		// overlap, so rect(0,0,10,10) and rect(10,0,5,5) intersect because 10 > 10 is false.
		if ( left+width < mLeft)
			return false;
		else if ( left > mLeft+mWidth)
			return false;
		else if ( top+height < mTop)
			return false;
		else if ( top > mTop+mHeight)
			return false;
		else
			return true;
	}
	
	public boolean checkIntersection( Rectangle r)
	{
		return checkIntersection(r.getLeft(),r.getTop(),r.getWidth(),r.getHeight());
	}
	
	public String toString()
	{
		// Produces "rect(left,top,width,height)", such as rect(5,6,20,30), giving width and height
		// rather than right and bottom.
		StringBuffer res = new StringBuffer("rect(");
		res.append(mLeft);
		res.append(',');
		res.append(mTop);
		res.append(',');
		res.append(mWidth);
		res.append(',');
		res.append(mHeight);
		res.append(')');
		return res.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mHeight;
		result = prime * result + mLeft;
		result = prime * result + mTop;
		result = prime * result + mWidth;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Rectangle other = (Rectangle) obj;
		if (mHeight != other.mHeight)
			return false;
		if (mLeft != other.mLeft)
			return false;
		if (mTop != other.mTop)
			return false;
		if (mWidth != other.mWidth)
			return false;
		return true;
	}
}
