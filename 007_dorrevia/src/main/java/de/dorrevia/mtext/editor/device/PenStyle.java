/*
 * Defines a fixed set of five pen styles, each pairing a numeric id with a name. getByValue maps
 * stored ids back to a style and parse maps names back, so the output of toMTextString and of
 * toString can be read again through them. Equality and hashing use the id only, never the name.
 */
package de.dorrevia.mtext.editor.device;

public class PenStyle
{
	/**
	 * Numeric id written by toMTextString and the only field that equals and hashCode compare.
	 */
	int mIndex;
	String mName;

	public static final int PS_SOLID_ID = 0;
	public static final int PS_DOT_ID = 1;
	public static final int PS_DASH_ID = 2;
	public static final int PS_DASHDOT_ID = 3;
	/**
	 * Id 99 stands apart from 0 to 6; getByValue maps it to PS_NONE, while the ids 7 to 98 fall to
	 * PS_SOLID.
	 */
	public static final int PS_NONE_ID = 99;

	public static final String PS_SOLID_NAME = "psSolid";
	public static final String PS_DOT_NAME = "psDot";
	public static final String PS_DASH_NAME = "psDash";
	public static final String PS_DASHDOT_NAME = "psDashDot";
	public static final String PS_NONE_NAME = "psNone";

	/**
	 * Private, so the five constants below are the only instances.
	 */
	private PenStyle(int index, String name)
	{
		mIndex = index;
		mName = name;
	}

	public int getId()
	{
		return mIndex;
	}

	public static final PenStyle PS_SOLID = new PenStyle(PS_SOLID_ID, PS_SOLID_NAME);
	public static final PenStyle PS_DOT = new PenStyle(PS_DOT_ID, PS_DOT_NAME);
	public static final PenStyle PS_DASH = new PenStyle(PS_DASH_ID, PS_DASH_NAME);
	public static final PenStyle PS_DASHDOT = new PenStyle(PS_DASHDOT_ID, PS_DASHDOT_NAME);
	public static final PenStyle PS_NONE = new PenStyle(PS_NONE_ID, PS_NONE_NAME);

	/**
	 * Ids 4 to 6 map to PS_DASH. Every other unknown id maps to PS_SOLID.
	 */
	public static PenStyle getByValue(int index)
	{
		// Never throws and never returns null, so any stored integer reads back as some style.
		switch (index)
		{
			case PS_DASH_ID:
				return PS_DASH;
			case PS_DASHDOT_ID:
				return PS_DASHDOT;
			case PS_DOT_ID:
				return PS_DOT;
			case PS_SOLID_ID:
				return PS_SOLID;
			// Values 4 to 6 are shown as dashed lines.
			case 4:
			case 5:
			case 6:
				return PS_DASH;
			case PS_NONE_ID:
				return PS_NONE;
			default:
				return PenStyle.PS_SOLID;
		}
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
		result = prime * result + mIndex;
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
		final PenStyle other = (PenStyle)obj;
		if (mIndex != other.mIndex)
			return false;
		return true;
	}

	public String toString()
	{
		return mName;
	}

	/**
	 * Writes the numeric id; passing that number to getByValue yields an equal style.
	 */
	public String toMTextString()
	{
		return Integer.toString(mIndex);
	}

	/**
	 * Matches only the exact, case-sensitive names returned by toString; null or any other text,
	 * such as psdot, throws IllegalArgumentException.
	 */
	public static PenStyle parse(String styleName)
							throws IllegalArgumentException
	{
		if (PS_SOLID_NAME.equals(styleName))
			return PS_SOLID;
		else if (PS_DOT_NAME.equals(styleName))
			return PS_DOT;
		else if (PS_DASH_NAME.equals(styleName))
			return PS_DASH;
		else if (PS_DASHDOT_NAME.equals(styleName))
			return PS_DASHDOT;
		else if (PS_NONE_NAME.equals(styleName))
			return PS_NONE;
		else
			throw new IllegalArgumentException("Unknown pen style name: " + styleName);
	}

}
