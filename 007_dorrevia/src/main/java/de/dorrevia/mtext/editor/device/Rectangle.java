package de.dorrevia.mtext.editor.device;

/**
 * Class for a rectangle.
 *
 */
public class Rectangle
{

	/**
	 * Immutable. Right and bottom are derived from left/top plus width/height.
	 */
	private final int mTop;
	private final int mLeft;
	private final int mWidth;
	private final int mHeight;

	public Rectangle(int left, int top, int width, int height)
	{
		mLeft = left;
		mTop = top;
		mWidth = width;
		mHeight = height;
	}

	public int getTop()
	{
		return mTop;
	}

	public int getLeft()
	{
		return mLeft;
	}

	public int getRight()
	{
		return mLeft + mWidth;
	}

	public int getBottom()
	{
		return mTop + mHeight;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	/**
	 * Both edges are inclusive: left 10, width 5 contains x = 10 and x = 15.
	 */
	public boolean containsCoordinate(int x, int y)
	{
		if (x < mLeft || x > mLeft + mWidth)
			return false;
		if (y < mTop || y > mTop + mHeight)
			return false;

		return true;
	}

	/**
	 * Checks if this rectangle and the given area intersect.
	 *
	 * @param x1 the left position of the area
	 * @param y1 the top position of the area
	 * @param width the width of the area
	 * @param height the height of the area
	 * @return Returns <code>true</code> if this rectangle and the given
	 * area intersect. Otherwise if returns <code>false</code>.
	 */
	public boolean checkIntersection(int x1, int y1, int width,
																	 int height)
	{
		// Edges are inclusive, so areas that only touch count as intersecting. For example, x1 0
		// with width 10 meets mLeft 10.
		if (x1 + width < mLeft)
			return false;
		if (x1 > mLeft + mWidth)
			return false;
		if (y1 + height < mTop)
			return false;
		if (y1 > mTop + mHeight)
			return false;

		return true;
	}

	/**
	 * Checks if this rectangle and the given rectangle intersect.
	 *
	 * @param r the rectangle to check.
	 * @return Returns <code>true</code> if this rectangle and the given
	 * rectangle intersect. Otherwise if returns <code>false</code>.
	 */
	public boolean checkIntersection(Rectangle r)
	{
		// A null r throws NullPointerException.
		return this.checkIntersection(r.getLeft(), r.getTop(), r.getWidth(), r.getHeight());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Writes width and height, not right and bottom.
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

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + mHeight;
		result = prime * result + mLeft;
		result = prime * result + mTop;
		result = prime * result + mWidth;
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final Rectangle other = (Rectangle)obj;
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
