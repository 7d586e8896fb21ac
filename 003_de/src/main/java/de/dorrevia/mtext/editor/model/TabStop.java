/*
 * Immutable tab stop made of a position in internal units, a type, an underline style and an
 * inline flag. encode() and decode() convert it to and from a "typeId:position[:underline]"
 * string, and toMTextString() writes a letter form. Equality, hashing and ordering use position,
 * type and underline, and ignore the inline flag. Type is a small fixed set of constants compared
 * by id only, so the decimal variants differ only in separator and count as equal to DECIMAL.
 */
package de.dorrevia.mtext.editor.model;

public class TabStop implements Comparable {
	private final int mPosition;
	private final Type mType;
	/**
	 * Settable only through the package constructor; not part of equals, hashCode, compareTo or
	 * encode().
	 */
	private final boolean mInline;
	/**
	 * Never null, because a null argument is replaced by DEFAULT.
	 */
	private final UnderlineStyle mUnderline;

	/**
	 * Id and name of the INVALID type, which Type.fromId never returns.
	 */
	public static final int INVALID_ID = -1;
	public static final String INVALID_NAME = "Invalid";

	/**
	 * Constructor.
	 *
	 * @param position
	 *            Position.
	 * @param type
	 *            One of the defined types, e.g. TabStop.LEFT.
	 */
	public TabStop(final int position, final Type type) {
		this(position, type, UnderlineStyle.DEFAULT);
	}

	public TabStop(final int position, final Type type, final UnderlineStyle underline) {
		this(position, type, underline, false);
	}

	/**
	 * The id goes through Type.fromId, so an id such as 0 or 5 throws IllegalArgumentException.
	 */
	public TabStop(final int position, final int typeID) {
		this(position, Type.fromId(typeID));
	}

	public TabStop(final UnitValue position, final Type type, final UnderlineStyle underline) {
		// Converts to internal units and rounds to the nearest whole unit, e.g. 12.5 becomes 13.
		this((int) Math.round(position.getValue(UnitValue.INTERNAL)), type, underline);
	}

	/**
	 * Constructor.
	 *
	 * @param position
	 *            Position.
	 * @param type
	 *            One of the defined types, e.g. TabStop.LEFT.
	 */
	TabStop(final int position, final Type type, final UnderlineStyle underline, final boolean inline) {
		mPosition = position;
		mType = type;
		mInline = inline;
		mUnderline = underline == null ? UnderlineStyle.DEFAULT : underline;
		// Fields are assigned before this check, but a null type still fails construction with
		// NullPointerException.
		if (type == null) {
			throw new NullPointerException("Tried to define TabStop with null type.");
		}
	}

	public int getPosition() {
		return mPosition;
	}

	public Type getType() {
		return mType;
	}

	/**
	 * Encode this tab stop information to a single string.
	 *
	 * @return Encoded string representation of this tab stop.
	 */
	public String encode() {
		// E.g. DECIMAL_POINT at 500 with default underline gives "4:500"; the separator is not
		// stored, and a non-default underline is appended as a third part.
		final StringBuffer result = new StringBuffer();
		result.append(mType.getId());
		result.append(":");
		result.append(mPosition);
		if (!UnderlineStyle.DEFAULT.equals(mUnderline)) {
			result.append(":");
			result.append(mUnderline);
		}
		return result.toString();
	}

	/**
	 * Decode data from a string produced by method {@link #encode()} of this {@linkplain TabStop} class.
	 *
	 * @param value
	 *            Encoded representation of a TabStop.
	 * @return Decoded TabStop.
	 */
	public static TabStop decode(String value) {
		// Rejects a missing colon (-1) and an empty type part (0); a non-numeric part throws
		// NumberFormatException from parseInt.
		int pos = value.indexOf(':');
		if (pos < 1)
			throw new IllegalArgumentException(value);

		final int type = Integer.parseInt(value.substring(0, pos));
		value = value.substring(pos + 1);

		pos = value.indexOf(':');
		final int position;
		UnderlineStyle underline = UnderlineStyle.DEFAULT;
		if (pos > -1) {
			position = Integer.parseInt(value.substring(0, pos));
			// The third part is read as an UnderlineStyle constant name.
			underline = UnderlineStyle.valueOf(value.substring(pos + 1));
		} else {
			position = Integer.parseInt(value);
		}

		// fromId yields only the basic types, so an encoded DECIMAL_POINT comes back as DECIMAL
		// with ',' and inline false.
		return new TabStop(position, Type.fromId(type), underline);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		result.append(mType.toString());
		result.append(" at ");
		result.append(mPosition);
		if (!UnderlineStyle.DEFAULT.equals(mUnderline)) {
			result.append(" ");
			result.append(mUnderline);
		}
		return result.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Type is left out, which stays consistent with equals; e.g. position 100 with underline
		// ordinal 2 gives 162.
		return mPosition + 31 * mUnderline.ordinal();
	}

	/**
	 * Compare two TabStops for value equality.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof TabStop) {
			final TabStop other = (TabStop) o;
			// Types are compared by id only, through Type.equals.
			if (other.mPosition != mPosition
					|| !other.mType.equals(mType)
					|| !other.mUnderline.equals(mUnderline)) {
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Ordering is done by tab stop position, then type, then underline.
	 *
	 * @param o
	 *            TabStop to compare.
	 * @return 0 if this = other, a positive value if this > other, a negative value otherwise.
	 */
	@Override
	public int compareTo(final Object o) {
		// Throws ClassCastException for a non-TabStop; ties on position fall back to type id, then
		// underline enum order.
		final TabStop other = (TabStop) o;
		final int otherPos = other.mPosition;
		if (mPosition < otherPos) {
			return -1;
		} else if (mPosition > otherPos) {
			return 1;
		}

		final int res = mType.compareTo(other.mType);
		if (res != 0) {
			return res;
		}

		return mUnderline.compareTo(other.mUnderline);
	}

	public final static Type INVALID = new Type(INVALID_ID, INVALID_NAME);

	public final static int LEFT_ID = 1;
	public final static String LEFT_NAME = "Left";
	public final static Type LEFT = new Type(LEFT_ID, LEFT_NAME);

	public final static int RIGHT_ID = 2;
	public final static String RIGHT_NAME = "Right";
	public final static Type RIGHT = new Type(RIGHT_ID, RIGHT_NAME);

	public final static int CENTERED_ID = 3;
	public final static String CENTERED_NAME = "Centered";
	public final static Type CENTERED = new Type(CENTERED_ID, CENTERED_NAME);

	public final static int DECIMAL_ID = 4;
	public final static String DECIMAL_NAME = "Decimal";
	public final static Type DECIMAL = new Type(DECIMAL_ID, DECIMAL_NAME);

	public final static String DECIMAL_POINT_NAME = "DecimalPoint";
	/**
	 * Shares DECIMAL_ID, so equals and compareTo treat it as DECIMAL; only getDecimalSeparator()
	 * differs.
	 */
	public final static Type DECIMAL_POINT = new Type(DECIMAL_ID, DECIMAL_POINT_NAME, '.');

	public final static String DECIMAL_APOS_NAME = "DecimalApos";
	public final static Type DECIMAL_APOS = new Type(DECIMAL_ID, DECIMAL_APOS_NAME, '\'');

	public static class Type implements Comparable {
		private final int mId;
		private final String mName;
		private final char mDecimalSeparator;

		private Type(final int id, final String name) {
			// Types built without a separator get ',' by default.
			this(id, name, ',');
		}

		/**
		 * Maps only the four basic ids; INVALID and the decimal variants cannot be produced here.
		 */
		public static Type fromId(final int type) {
			switch (type) {
			case TabStop.LEFT_ID:
				return TabStop.LEFT;
			case TabStop.RIGHT_ID:
				return TabStop.RIGHT;
			case TabStop.CENTERED_ID:
				return TabStop.CENTERED;
			case TabStop.DECIMAL_ID:
				return TabStop.DECIMAL;
			default:
				throw new IllegalArgumentException();
			}
		}

		private Type(final int id, final String name, final char decimal) {
			mId = id;
			mName = name;
			mDecimalSeparator = decimal;
		}

		public String getName() {
			return mName;
		}

		public int getId() {
			return mId;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return mName;
		}

		@Override
		public int hashCode() {
			// Id alone, matching equals, which also compares ids only.
			return mId;
		}

		public char getDecimalSeparator() {
			return mDecimalSeparator;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) {
				return true;
			}

			if (o instanceof Type) {
				final Type other = (Type) o;
				if (other.mId == mId) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int compareTo(final Object o) {
			final Type other = (Type) o;
			final int otherId = other.mId;
			if (mId < otherId) {
				return -1;
			} else if (mId > otherId) {
				return 1;
			}
			return 0;
		}
	}

	boolean isInline() {
		return mInline;
	}

	public UnderlineStyle getUnderline() {
		return mUnderline;
	}

	public String toMTextString() {
		final StringBuilder result = new StringBuilder();
		// For any other id, such as INVALID's, no letter is written and the text starts with the
		// space.
		switch (getType().getId()) {
		case TabStop.LEFT_ID:
			result.append('L');
			break;
		case TabStop.RIGHT_ID:
			result.append('R');
			break;
		case TabStop.CENTERED_ID:
			result.append('C');
			break;
		case TabStop.DECIMAL_ID:
			result.append('D');
			break;
		default:
			break;
		}
		result.append(' ');
		// The position is wrapped as an internal-unit UnitValue and appended in its string form.
		result.append(new UnitValue(getPosition(), UnitValue.INTERNAL));
		if (!UnderlineStyle.DEFAULT.equals(mUnderline)) {
			result.append(' ');
			// The underline is written as its lower-cased constant name, unlike encode().
			result.append(mUnderline.name().toLowerCase());
		}
		return result.toString();
	}
}
