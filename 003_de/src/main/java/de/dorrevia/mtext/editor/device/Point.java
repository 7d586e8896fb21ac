/*
 * Immutable point that keeps both the exact double coordinates and their rounded integer forms.
 * Equality and ordering compare the double values, while hashCode, toString and the getX/getY
 * accessors use the rounded integers. parsePoint reads back the "Point(x,y)" text that toString
 * produces.
 */
package de.dorrevia.mtext.editor.device;

public class Point implements Cloneable, Comparable
{
	private final int mX,mY;
	private final double mXFloat, mYFloat;
	
	public Point( int x, int y)
	{
		mX = x;
		mY = y;
		mXFloat = x;
		mYFloat = y;
	}

	public Point( double x, double y)
	{
		// Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2.
		mX = (int)Math.round(x);
		mY = (int)Math.round(y);
		mXFloat = x;
		mYFloat = y;
	}

	
	public Point( final Point p)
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
	
	public boolean equals( Object obj)
	{
		if ( obj instanceof Point)
		{
			Point other = (Point)obj;
			if ( (other.mXFloat!=mXFloat) || (other.mYFloat!=mYFloat) )
				return false;
			else
				return true;
		}
		else
			return false;
	}
		
	public int hashCode() {
		return mX + mY;
	}

	public String toString()
	{
		return "Point(" + mX + "," + mY + ")";
	}

	public Object clone() {
		return this;
	}

	/** implements Comparable interface.
	 */
	public int compareTo( Object o)
	{
		// Orders by x, and compares y only when x is equal, so (1.0,9.0) sorts before (2.0,0.0).
		if ( o == this)
			return 0;	
		Point p = (Point)o;

		double x1 = getXFloat();
		double x2 = p.getXFloat();
		if ( x1 < x2)
			return -1;	
		else if ( x1 > x2)
			return 1;
		else 
		{
			double y1 = getYFloat();
			double y2 = p.getYFloat();
			if ( y1 < y2)
				return -1;
			else if ( y1 > y2)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Parses string as a Point.
	 * @param value string to parse as Point
	 * @throws NumberFormatException if value is no integer numbers.
	 * @throws IllegalArgumentException if format of value is wrong.
	 */
	public static Point parsePoint(String value) throws NumberFormatException,IllegalArgumentException
	{
		// For "Point(3,-4)" the six-character prefix is dropped, leaving "3,-4)". x is read before
		// the comma, and y is read between the comma and the last character, which is taken to be
		// the closing parenthesis.
		if(!value.startsWith("Point(")) throw new IllegalArgumentException(value + " is not a correct Point representation.");
		value = value.substring(6);
		int pos = value.indexOf(',');
		int x = Integer.parseInt(value.substring(0,pos));
		int y = Integer.parseInt(value.substring(pos+1,value.length()-1));
		return new Point(x,y);
	}
	
}
