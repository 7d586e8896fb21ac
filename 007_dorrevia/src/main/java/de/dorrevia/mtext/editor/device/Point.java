/*
 * Immutable two-dimensional point that keeps both the exact double coordinates and their rounded
 * int form. Equality and ordering use the doubles, while getX, getY, hashCode and toString use the
 * ints. parsePoint reads the toString form back, so any fraction is lost on that round trip.
 */
package de.dorrevia.mtext.editor.device;

/**
 * Class for a two dimensional point.
 *
 */
public class Point implements Cloneable, Comparable
{

	private final int mX;
	private final int mY;
	/**
	 * Exact coordinates; the int constructor stores the same values widened to double.
	 */
	private final double mXFloat;
	private final double mYFloat;

	public Point(int x, int y)
	{
		mX = x;
		mY = y;
		mXFloat = x;
		mYFloat = y;
	}
	public Point(double x, double y)
	{
		// Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
		mX = (int)Math.round(x);
		mY = (int)Math.round(y);
		mXFloat = x;
		mYFloat = y;
	}

	public Point(Point p)
	{
		mX = p.mX;
		mY = p.mY;
		mXFloat = p.mXFloat;
		mYFloat = p.mYFloat;
	}

	public int getX()
	{
		return mX;
	}

	public int getY()
	{
		return mY;
	}

	public double getXFloat()
	{
		return mXFloat;
	}

	public double getYFloat()
	{
		return mYFloat;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Point)
		{
			final Point other = (Point)obj;
			return other.mXFloat == mXFloat && other.mYFloat == mYFloat;
		}
		else
			return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Points equal by their doubles also share rounded ints, so this agrees with equals; (3,4)
		// and (4,3) collide.
		return mX + mY;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "Point(" + mX + ',' + mY + ')';
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone()
	{
		return this;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o)
	{
		// Orders by x, then by y, using the doubles; a non-Point argument fails the cast with
		// ClassCastException, and null fails with NullPointerException.
		if (o == this) return 0;

		final Point p = (Point)o;
		double x1 = this.getXFloat();
		double x2 = p.getXFloat();
		if (x1 < x2)
			return -1;
		else if (x1 > x2)
			return 1;
		double y1 = this.getYFloat();
		double y2 = p.getYFloat();
		if (y1 < y2)
			return -1;
		else if (y1 > y2)
			return 1;
		return 0;
	}

	public static Point parsePoint(final String value)
		throws NumberFormatException, IllegalArgumentException {
		String s = value;
		if (!s.startsWith("Point("))
			throw new IllegalArgumentException(s + " is not a correct Point representation.");
		// Example: "Point(3,4)" leaves "3,4)", pos is 1, x is 3, and y is read from index 2 up to
		// the last character, which is dropped as the closing bracket.
		s = s.substring(6);
		int pos = s.indexOf(',');
		int x = Integer.parseInt(s.substring(0, pos));
		int y = Integer.parseInt(s.substring(pos + 1, s.length() - 1));
		return new Point(x, y);
	}
}
