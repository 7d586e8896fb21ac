/*
 * Holds one immutable tab stop: a position in internal units, an alignment type, an underline
 * style and an inline flag. The nested Type supplies the alignment kinds as shared constants that
 * compare, hash and order by numeric id alone, so the three decimal variants count as one type.
 * encode and decode convert a stop to and from a compact colon-separated string. toString and
 * toMTextString produce display text, and ordering sorts by position first.
 */
package de.dorrevia.mtext.editor.model;

public class TabStop implements Comparable
{
	public static class Type implements Comparable
	{
		private final int mId;
		private final String mName;
		/**
		 * The character decimal alignment lines up on; it is ',' unless given, and only
		 * DECIMAL_POINT and DECIMAL_APOS set another.
		 */
		private final char mDecimalSeparator;

		private Type(int id, String name)
		{
			this(id, name, ',');
		}

		/**
		 * Id 4 always yields DECIMAL, so the point and apostrophe variants cannot be recovered
		 * from an id; INVALID_ID (-1) or any other unknown id throws IllegalArgumentException.
		 */
		public static Type fromId(int type)
		{
			switch (type)
			{
				case TabStop.LEFT_ID: return TabStop.LEFT;
				case TabStop.RIGHT_ID: return TabStop.RIGHT;
				case TabStop.CENTERED_ID: return TabStop.CENTERED;
				case TabStop.DECIMAL_ID: return TabStop.DECIMAL;
				default: throw new IllegalArgumentException();
			}
		}
		
		private Type(int id, String name, char decimal)
		{
			mId = id;
			mName = name;
			mDecimalSeparator = decimal;
		}
		
		public String getName()
		{
			return mName;
		}
		
		public int getId()
		{
			return mId;
		}
		
		public String toString()
		{
			return mName;
		}
		
		public int hashCode()
		{
			return mId;
		}
		
		public char getDecimalSeparator()
		{
			return mDecimalSeparator;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object o)
		{
			// Only the id is compared, so DECIMAL, DECIMAL_POINT and DECIMAL_APOS are equal
			// despite different names and separators.
			if (o == this)
			{
				return true;
			}
			else if (o instanceof Type)
			{
				Type other = (Type) o;
				return other.mId == mId;
			}
			else return false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public int compareTo(Object o)
		{
			// Id order gives INVALID < Left < Right < Centered < Decimal; a non-Type argument
			// throws ClassCastException.
			Type other = (Type) o;
			int otherId = other.mId;
			if (mId < otherId)
			{
				return -1;
			}
			else if (mId > otherId)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}

	public static final int INVALID_ID = -1;
	public static final String INVALID_NAME = "Invalid";
	public static final Type INVALID = new Type(INVALID_ID, INVALID_NAME);

	public static final int LEFT_ID = 1;
	public static final String LEFT_NAME = "Left";
	public static final Type LEFT = new Type(LEFT_ID, LEFT_NAME);

	public static final int RIGHT_ID = 2;
	public static final String RIGHT_NAME = "Right";
	public static final Type RIGHT = new Type(RIGHT_ID, RIGHT_NAME);

	public static final int CENTERED_ID = 3;
	public static final String CENTERED_NAME = "Centered";
	public static final Type CENTERED = new Type(CENTERED_ID, CENTERED_NAME);

	public static final int DECIMAL_ID = 4;
	public static final String DECIMAL_NAME = "Decimal";
	public static final Type DECIMAL = new Type(DECIMAL_ID, DECIMAL_NAME);

	public static final String DECIMAL_POINT_NAME = "DecimalPoint";
	/**
	 * Shares DECIMAL_ID, so it equals DECIMAL and encodes to the same id.
	 */
	public static final Type DECIMAL_POINT = new Type(DECIMAL_ID, DECIMAL_POINT_NAME, '.');

	public static final String DECIMAL_APOS_NAME = "DecimalApos";
	public static final Type DECIMAL_APOS = new Type(DECIMAL_ID, DECIMAL_APOS_NAME, '\'');

	private final Type mType;
	private final int mPosition;
	private final boolean mInline;
	private final UnderlineStyle mUnderline;

	public TabStop(int position, Type type)
	{
		this(position, type, UnderlineStyle.DEFAULT);
	}
	
	public TabStop(int position, Type type, UnderlineStyle underline)
	{
		this(position, type, underline, false);
	}
	
	public TabStop(int position, int typeID)
	{
		this(position, Type.fromId(typeID), UnderlineStyle.DEFAULT, false);
	}
	
	/**
	 * The position is converted to internal units and rounded to the nearest whole unit, e.g. 12.5
	 * becomes 13.
	 */
	public TabStop(UnitValue position, Type type, UnderlineStyle underline)
	{
		this((int) Math.round(position.getValue(UnitValue.INTERNAL)), type, underline);
	}
	
	/**
	 * Only this constructor sets the inline flag; the public constructors and decode leave it
	 * false. A null type throws NullPointerException after the fields are set, so no instance with
	 * a null type is returned.
	 */
	TabStop(int position, Type type, UnderlineStyle underline, boolean inline)
	{
		super();
		mPosition = position;
		mType = type;
		mInline = inline;
		mUnderline = underline == null ? UnderlineStyle.DEFAULT : underline;
		
		if (type == null)
		{
			throw new NullPointerException("Tried to define TabStop with null type.");
		}
	}
	
	public int getPosition()
	{
		return mPosition;
	}
	
	public Type getType()
	{
		return mType;
	}
	
	/**
	 * Writes the type id, the position and, only for a non-default underline, the underline,
	 * separated by colons; a Right stop at 720 gives "2:720". The separator and the inline flag
	 * are not written.
	 */
	public String encode()
	{
		StringBuffer result = new StringBuffer();
		result.append(mType.getId());
		result.append(":");
		result.append(mPosition);
		if (!UnderlineStyle.DEFAULT.equals(mUnderline))
		{
			result.append(":");
			result.append(mUnderline);
		}
		return result.toString();
	}
	
	/**
	 * pos < 1 rejects both a missing colon and an empty type id. A second colon splits the
	 * position from an underline name passed to UnderlineStyle.valueOf. "2:720" yields a Right
	 * stop at 720 with the default underline, and non-numeric parts throw NumberFormatException.
	 */
	public static TabStop decode(String value)
	{
		int pos = value.indexOf(':');
		if (pos < 1)
		{
			throw new IllegalArgumentException(value);
		}
		int type = Integer.parseInt(value.substring(0, pos));
		value = value.substring(pos + 1);
		int position;
		
		pos = value.indexOf(':');
		UnderlineStyle underline = UnderlineStyle.DEFAULT;
		if (pos > -1)
		{
			position = Integer.parseInt(value.substring(0, pos));
			underline = UnderlineStyle.valueOf(value.substring(pos + 1));
		}
		else
		{
			position = Integer.parseInt(value);
		}
		return new TabStop(position, Type.fromId(type), underline);
	}
	
	boolean isInline()
	{
		return mInline;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append(mType.toString());
		result.append(" at ");
		result.append(mPosition);
		if (!UnderlineStyle.DEFAULT.equals(mUnderline))
		{
			result.append(" ");
			result.append(mUnderline);
		}
		return result.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// The type is left out, but equal stops still hash alike because equals requires the same
		// position and underline.
		return mPosition + 31 * mUnderline.ordinal();
	}
	
	public UnderlineStyle getUnderline()
	{
		return mUnderline;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		else if (o instanceof TabStop)
		{
			TabStop other = (TabStop) o;
			return other.mPosition == mPosition
				&& other.mType.equals(mType)
				&& other.mUnderline.equals(mUnderline);
		}
		else
		{
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o)
	{
		TabStop other = (TabStop) o;
		int otherPos = other.mPosition;
		if (mPosition < otherPos)
		{
			return -1;
		}
		else if (mPosition > otherPos)
		{
			return 1;
		}
		else
		{
			// Equal positions fall back to type id and then underline order, so a result of 0
			// matches equals.
			int res = mType.compareTo(other.mType);
			if (res != 0)
			{
				return res;
			}

			return mUnderline.compareTo(other.mUnderline);
		}
	}
	
	public String toMTextString()
	{
		StringBuilder result = new StringBuilder();
		// An id outside these four cases, such as INVALID, writes no letter, so the text starts
		// with the space.
		switch (getType().getId())
		{
			case LEFT_ID:
				result.append('L');
				break;
			case RIGHT_ID:
				result.append('R');
				break;
			case CENTERED_ID:
				result.append('C');
				break;
			case DECIMAL_ID:
				result.append('D');
				break;
		}
		
		result.append(' ');
		result.append(new UnitValue(getPosition(), UnitValue.INTERNAL));
		
		if (!UnderlineStyle.DEFAULT.equals(mUnderline))
		{
			result.append(' ');
			// The lowercase constant name is written here, whereas encode appends the underline's
			// toString.
			result.append(mUnderline.name().toLowerCase());
		}
		return result.toString();
	}
}
