/*
 * Holds the look of a graphic bullet: a type, a color and a size in points, plus three line
 * metrics in twips that, unlike the rest, can be changed later. toString and parse convert it to
 * and from a semicolon-separated string of up to six fields. match keeps only what two bullets
 * share, and modify fills the gaps of a partial bullet from this one.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.util.StringTokenizer;

public class GraphicsBulletData
{
	public static final int DEFAULT_SIZE = 12;
	public static final Color DEFAULT_COLOR = Color.BLACK;
	public static final GraphicsBulletType DEFAULT_TYPE = GraphicsBulletType.CIRCLE;

	private static final String DELIM = ";";

	private final GraphicsBulletType mType;
	private final Color mColor;
	private final double mSize;
	// Die Angaben in Einheit "twips"!
	private int mLineHeight;
	private int mLineDescent;
	private int mLineCapHeight;


	public GraphicsBulletData()
	{
		this(DEFAULT_TYPE, DEFAULT_COLOR, DEFAULT_SIZE);
	}

	public GraphicsBulletData(GraphicsBulletType type)
	{
		// The two shaded box types default to gray, and every other type to black.
		this(type,
				(GraphicsBulletType.BOX_SHADE_SMALL.equals(type) || GraphicsBulletType.BOX_SHADE_LARGE.equals(type)) ? Color.GRAY
						: DEFAULT_COLOR, DEFAULT_SIZE);
	}

	public GraphicsBulletData(GraphicsBulletType type, Color color, double size)
	{
		// Line height and cap height both default to 80% of the size, converted to twips, and
		// descent defaults to 0; for size 12 that is 9.6 points each.
		this(type, color, size, Constants.pointToTwipsI(size*0.8), Constants.pointToTwipsI(size*0.8), 0);
	}

	public GraphicsBulletData(GraphicsBulletType type, double size)
	{
		this(type, DEFAULT_COLOR, size);
	}

	public GraphicsBulletData(GraphicsBulletType type, Color color, double size, int lineHeight, int lineCapHeight, int lineDescent)
	{
		this.mType = type;
		this.mColor = color;
		this.mSize = size;
		this.mLineHeight = lineHeight;
		this.mLineCapHeight = lineCapHeight;
		this.mLineDescent = lineDescent;
	}

	public GraphicsBulletType getType()
	{
		return mType;
	}

	public Color getColor()
	{
		return mColor;
	}

	public double getSize()
	{
		return mSize;
	}

	public double getTwipsHeight()
	{
		return Constants.pointToTwips(mSize);
	}

	public double getTwipsWidth()
	{
		// Aktuell gilt: Width == Height
		return getTwipsHeight();
	}

	public String toString()
	{
		// Fields come out as type name, color, size, line height, cap height and descent. A null
		// type prints as null, which parse rejects because no type has that name.
		return (mType != null ? mType.getName() : null) + DELIM + mColor + DELIM + mSize + DELIM + mLineHeight + DELIM + mLineCapHeight + DELIM + mLineDescent;
	}

	public static GraphicsBulletData parse(String value) throws IllegalArgumentException
	{
		GraphicsBulletType grType = null;
		Color grColor = null;
		Double grSize = null;
		Integer grBaseLine = null;
		Integer grFontSizeOrCapHeight = null;
		Integer grLineDescent = null;
		// StringTokenizer drops empty fields, so a;;b counts as two tokens and fails the 3 to 6
		// check.
		StringTokenizer tok = new StringTokenizer(value, DELIM);
		int count = tok.countTokens();
		// Fields four to six are optional and are filled as the three-argument constructor would
		// fill them: three tokens give line and cap height of 80% of the size in twips and a
		// descent of 0.
		if (count == 3 || count == 4 || count == 5 || count == 6)
		{
			String element = tok.nextToken();
			// An unknown type name gives null and is rejected below; a non-numeric size or metric
			// throws NumberFormatException, which is itself an IllegalArgumentException.
			grType = GraphicsBulletType.fromString(element);
			element = tok.nextToken();
			grColor = Color.parse(element);
			element = tok.nextToken();
			grSize = Double.valueOf(element);
			if(count >= 4)
			{
				element = tok.nextToken();
				grBaseLine = Integer.valueOf(element);				
			}
			else
				grBaseLine = (Constants.pointToTwipsI(grSize*0.8));
			if(count >= 5)
			{
				element = tok.nextToken();
				grFontSizeOrCapHeight = Integer.valueOf(element);				
			}
			else
				grFontSizeOrCapHeight = (Constants.pointToTwipsI(grSize*0.8));
			if(count == 6)
			{
				element = tok.nextToken();
				grLineDescent = Integer.valueOf(element);				
			}
			else
				grLineDescent = 0;
		}
		else
		{
			throw new IllegalArgumentException("Value passed to GraphicsBulletData.parse is not an encoded GraphicsBulletData: " + value);
		}
		GraphicsBulletData grData = null;
		if (grType != null && grColor != null && grSize != null && grBaseLine != null && grFontSizeOrCapHeight != null)
			grData = new GraphicsBulletData(grType, grColor, grSize.doubleValue(), grBaseLine, grFontSizeOrCapHeight, grLineDescent);
		else
		{
			throw new IllegalArgumentException("Value passed to GraphicsBulletData.parse is not an encoded GraphicsBulletData: " + value);
		}
		return grData;
	}

	/**
	 * Line metrics take part in hashing and equality, so changing them through the setters changes
	 * both.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
		result = prime * result + mLineHeight;
		result = prime * result + mLineCapHeight;
		result = prime * result + mLineDescent;
		long temp;
		temp = Double.doubleToLongBits(mSize);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final GraphicsBulletData other = (GraphicsBulletData) obj;
		if (mColor == null)
		{
			if (other.mColor != null)
				return false;
		}
		else if (!mColor.equals(other.mColor))
			return false;
		if (mLineHeight != other.mLineHeight)
			return false;
		if (mLineCapHeight != other.mLineCapHeight)
			return false;
		if (mLineDescent != other.mLineDescent)
			return false;
		// Sizes compare by bit pattern, consistent with hashCode, so 0.0 and -0.0 differ and NaN
		// equals NaN.
		if (Double.doubleToLongBits(mSize) != Double.doubleToLongBits(other.mSize))
			return false;
		if (mType == null)
		{
			if (other.mType != null)
				return false;
		}
		else if (!mType.equals(other.mType))
			return false;
		return true;
	}

	/**
	 * Keeps each field only where both bullets agree; a differing size becomes 0 and a differing
	 * type or color becomes null. Two circles of sizes 12 and 10 in one color give a circle of
	 * size 0 in that color, and if nothing agrees the result is null. other must be null or a
	 * GraphicsBulletData. Line metrics are recomputed from the kept size, not copied.
	 */
	public GraphicsBulletData match(Object other)
	{
		if (other == null)
			return null;
		GraphicsBulletData otherBullet = (GraphicsBulletData) other;
		double size = mSize == otherBullet.mSize ? mSize : 0;
		GraphicsBulletType type = (mType != null && mType.equals(otherBullet.mType)) ? mType : null;
		Color color = (mColor != null && mColor.equals(otherBullet.mColor)) ? mColor : null;
		if (color == null && size == 0 && type == null)
			return null;
		return new GraphicsBulletData(type, color, size);
	}

	/**
	 * Size 0, a null type and a null color are the gap markers that match produces and modify
	 * fills.
	 */
	public boolean isCompletelyDefined()
	{
		if (mColor != null && mType != null && mSize > 0)
			return true;
		return false;
	}

	public GraphicsBulletData modify(GraphicsBulletData other)
	{
		// A complete bullet is returned as it is, line metrics included; otherwise gaps are filled
		// from this bullet, whose line metrics are kept.
		if (other.isCompletelyDefined())
			return other;
		double size = other.mSize > 0 ? other.mSize : mSize;
		GraphicsBulletType type = other.mType != null ? other.mType : mType;
		Color color = other.mColor != null ? other.mColor : mColor;
		return new GraphicsBulletData(type, color, size, mLineHeight, mLineCapHeight, mLineDescent);
	}

	public GraphicsBulletData modify(Color color)
	{
		return new GraphicsBulletData(mType, color, mSize, mLineHeight, mLineCapHeight, mLineDescent);
	}

	public int getLineHeight()
	{
		return mLineHeight;
	}

	public void setLineHeight(int lineHeight)
	{
		this.mLineHeight = lineHeight;
	}

	public int getLineDescent()
	{
		return mLineDescent;
	}

	public void setLineDescent(int lineDescent)
	{
		this.mLineDescent = lineDescent;
	}

	public int getLineCapHeight()
	{
		return mLineCapHeight;
	}

	public void setLineCapHeight(int lineCapHeight)
	{
		this.mLineCapHeight = lineCapHeight;
	}
}
