/*
 * Represents a border as an immutable set of width, type, colour and inset, where any part may be
 * null to mean unset. getBorder interns instances in a shared synchronized map keyed by equals and
 * hashCode, so equal borders built through it come back as one object. ensureDefaults fills the
 * null parts from a default border and interns the result. toMTextString writes a parenthesised
 * text form with the inset in millimetres or centimetres, and parse reads such text back through
 * CommandParameterParser. The nested BorderType is a fixed set of named kinds, each tied to a pen
 * style and registered by its lower-cased name.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.PenStyle;

import java.util.HashMap;

public class Border implements IPropertyValue {
	
	public static class BorderType {
		private final int mId;
		private final String mName;
		private final PenStyle mPenStyle;
		
		/**
		 * Must stay declared above the constants at the bottom of the class: static fields
		 * initialise in text order, and the constructor writes into this map.
		 */
		private static final HashMap<String, BorderType> BORDER_TYPE_NAMES = new HashMap<String, BorderType>();
		
		public static final int NONE_ID = 0;
		public static final int SIMPLE_ID = 1;
		public static final int LINES_ID = 2;
		public static final int DOTTED_ID = 3;
		public static final int DOUBLE_LINE_ID = 5;
		
		
		private BorderType(int id, String name, PenStyle penStyle) {
			mId = id;
			mName = name;
			mPenStyle = penStyle;
			// Keys are lower-cased, which makes fromName case-insensitive; a later type with the
			// same name would replace the earlier entry.
			BORDER_TYPE_NAMES.put(mName.toLowerCase(), this);
		}
		
		public int getId() {
			return mId;
		}
		
		public PenStyle getPenStyle() {
			return mPenStyle;
		}
		
		/**
		 * Ids with no matching case, such as 4, fall back to SIMPLE rather than NONE.
		 */
		public static BorderType fromId(int id) {
			switch (id) {
				case NONE_ID:
					return NONE;
				case SIMPLE_ID:
					return SIMPLE;
				case LINES_ID:
					return LINES;
				case DOTTED_ID:
					return DOTTED;
				case DOUBLE_LINE_ID:
					return DOUBLE_LINE;
				default:
					return SIMPLE;
			}
		}
		
		/**
		 * Returns null for an unknown name and throws on a null name, since toLowerCase is called
		 * on it.
		 */
		public static BorderType fromName(String name) {
			return BORDER_TYPE_NAMES.get(name.toLowerCase());
		}
		
		/**
		 * The order of the names follows the HashMap's iteration order, not the order of
		 * declaration.
		 */
		public static String[] getNames() {
			return BORDER_TYPE_NAMES.keySet().toArray(new String[BORDER_TYPE_NAMES.keySet().size()]);
		}
		
		public static final BorderType NONE = new BorderType(NONE_ID, "None", PenStyle.PS_NONE);
		public static final BorderType SIMPLE = new BorderType(SIMPLE_ID, "Simple", PenStyle.PS_SOLID);
		public static final BorderType LINES = new BorderType(LINES_ID, "Lines", PenStyle.PS_DASH);
		public static final BorderType DOTTED = new BorderType(DOTTED_ID, "Dots", PenStyle.PS_DOT);
		/**
		 * Uses the same pen style as SIMPLE, so only the id and the name tell the two apart.
		 */
		public static final BorderType DOUBLE_LINE = new BorderType(DOUBLE_LINE_ID, "Double", PenStyle.PS_SOLID);
		
		@Override
		public String toString() {
			return "BorderType(" + mName + ")";
		}

		/**
		 * Hash and equality depend only on the id, so the name and the pen style play no part.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mId;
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
			BorderType other = (BorderType) obj;
			if (mId != other.mId)
				return false;
			return true;
		}

		public String getName() {
			return mName;
		}
		
	}

	private final Integer mWidth;
	private final BorderType mType; 
	private final Integer mInset;
	private final Color mColor;
	
	/**
	 * Raw map used as an intern table, where each key maps to itself; entries are only ever added.
	 */
	private static final HashMap mBorderMap = new HashMap();
	
	/**
	 * Package-private; code outside the package goes through getBorder and so receives the shared
	 * instances.
	 */
	Border(Integer width, BorderType type, Color color, Integer inset) {
		mWidth = width;
		mType = type;
		mColor = color;
		mInset = inset;
	}

	/**
	 * True only when all four parts are set; ensureDefaults uses this to return the value
	 * unchanged.
	 */
	boolean isFullyDefined() {
		if (mWidth == null || mType == null ||mInset == null || mColor == null) {
			return false;
		}
		return true;
	}
	
	public Integer getWidth() {
		return mWidth;
	}
	
	public BorderType getType() {
		return mType;
	}
	
	public Color getColor() {
		return mColor;
	}
	
	public Integer getInset() {
		return mInset;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mColor == null) ? 0 : mColor.hashCode());
		result = prime * result + ((mInset == null) ? 0 : mInset.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + ((mWidth == null) ? 0 : mWidth.hashCode());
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
		Border other = (Border) obj;
		if (mColor == null) {
			if (other.mColor != null)
				return false;
		} else if (!mColor.equals(other.mColor))
			return false;
		if (mInset == null) {
			if (other.mInset != null)
				return false;
		} else if (!mInset.equals(other.mInset))
			return false;
		if (mType == null) {
			if (other.mType != null)
				return false;
		} else if (!mType.equals(other.mType))
			return false;
		if (mWidth == null) {
			if (other.mWidth != null)
				return false;
		} else if (!mWidth.equals(other.mWidth))
			return false;
		return true;
	}


	/**
	 * Same as equals except that inset is not compared, so borders differing only in spacing
	 * match.
	 */
	public boolean equalsIgnoreInset(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Border other = (Border) obj;
		if (mColor == null) {
			if (other.mColor != null)
				return false;
		} else if (!mColor.equals(other.mColor))
			return false;
		if (mType == null) {
			if (other.mType != null)
				return false;
		} else if (!mType.equals(other.mType))
			return false;
		if (mWidth == null) {
			if (other.mWidth != null)
				return false;
		} else if (!mWidth.equals(other.mWidth))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return toMTextString();
	}

	/**
	 * The inset is in twips and is converted to 1/100 mm. Below 1000 units it is written in mm
	 * with up to two decimals, otherwise in cm with up to three. For example 5 gives "0.05mm", 250
	 * gives "2.50mm" and 1050 gives "1.050cm".
	 */
	private String formatInset(Integer inset) {
		if (inset == null) {
			return "";
		}
		int value = Constants.twipsToMGraf(inset); // value in 1/100 mm
		StringBuilder result = new StringBuilder();
		int absValue = Math.abs(value);
		// The sign is written separately so that formatValue only ever handles a non-negative
		// value.
		if (value < 0) {
			result.append('-');
		}
		if (absValue < 1000) {
			formatValue(result, absValue, 100); 
			result.append("mm");
		} else {
			formatValue(result, absValue, 1000); 
			result.append("cm");
		}
		return result.toString();
	}
	
	/**
	 * Writes absValue/div, then the remainder left-padded with zeros to the digit count of div
	 * minus one. Trailing zeros are kept, so with div 1000 a remainder of 50 is written as ".050".
	 */
	void formatValue(StringBuilder result, int absValue, int div) {
		int wholePart = absValue / div;
		result.append(wholePart);
		int fraction = absValue - (div * wholePart);
		if (fraction != 0) {
			result.append(".");
			// pad the fraction with leading zeros to the number of decimal places given by div
			String fractionText = String.valueOf(fraction);
			// Example: div 100 and fraction 5 gives 3-1-1 = 1 zero, so the output is ".05".
			for (int i = String.valueOf(div).length() - 1 - fractionText.length(); i > 0; i--) {
				result.append('0');
			}
			result.append(fractionText);
		}
	}
	
	@Override
	public String toMTextString() {
		Integer inset = getInset();
		BorderType type = getType();
		Color color = getColor();
		Integer width = getWidth();
		// "Shortcut" nur Inset 
	    if (inset != null && type == null && color == null && width == null) {
	    	return formatInset(inset);
	    }
	    StringBuffer result = new StringBuffer();
	    result.append('(');
	    if (inset != null) {
	      result.append(formatInset(inset));
	    }
	    // The comma after the inset is always written, even when the inset is empty, so that the
	    // type stays in the second slot; for example "(,Simple,20,...)" has no inset.
	    result.append(',');
	    result.append(type == null? "": type.getName());
	    // A width slot, which may be empty, is written whenever a colour follows, so that the
	    // colour stays in the fourth slot.
	    if (width != null || color != null) {
		    result.append(',');
		    if (width != null) {
		    	result.append(width.intValue());
		    }
	    }
	    if (color != null) {
		    result.append(',');
		    String colorName = color.getName();
		    // Colours whose name starts with "RGB" are written as Color(r,g,b); any other colour
		    // is written by its name.
		    if (colorName.startsWith("RGB")) {
		    	result.append("Color(");
		    	result.append(color.r());
		    	result.append(',');
		    	result.append(color.g());
		    	result.append(',');
		    	result.append(color.b());
		    	result.append(')');
		    } else {
		    	result.append(colorName);
		    }
	    }
	    result.append(')');
	    return result.toString();
	}
	
	public static final Border getBorder(int width, BorderType type, int inset) {
		// This overload always uses black as the colour.
		return getBorder(Integer.valueOf(width), type, Color.BLACK, Integer.valueOf(inset));
	}

	/**
	 * Builds a candidate and returns an equal cached instance if one exists, otherwise stores the
	 * candidate and returns it.
	 */
	public static final Border getBorder(Integer width, BorderType type, Color color, Integer inset) {
		Border result = new Border(width, type, color, inset);
		// The lookup and the insert happen under one lock, so concurrent callers asking for equal
		// borders get the same instance.
		synchronized (mBorderMap) {
			Border cached = (Border) mBorderMap.get(result);
			if (cached == null) {
				mBorderMap.put(result, result);
				return result;
			}
			return cached;
		}
	}

	
	/**
	 * Keeps the width, type and colour of the given border and replaces only the inset; a null
	 * border throws.
	 */
	public static final Border getBorder(Border border, int newInset) {
		return getBorder(border.getWidth(), border.getType(), border.getColor(), Integer.valueOf(newInset));
	}
	
	/**
	 * A null value returns defaults itself; parts that are null in both stay null in the result.
	 */
	static Border ensureDefaults(Border value, Border defaults) {
		if (value == null) {
			return defaults;
		}
		if (value.isFullyDefined()) {
			return value;
		}
		Integer width = value.getWidth();
		if (width == null) {
			width = defaults.getWidth();
		}
		BorderType type = value.getType();
		if (type == null) {
			type = defaults.getType();
		}
		Color color = value.getColor();
		if (color == null) {
			color = defaults.getColor();
		}
		Integer inset = value.getInset();
		if (inset == null) {
			inset = defaults.getInset();
		}
		return getBorder(width, type, color, inset);
	}

	/**
	 * Same text as toMTextString and toString.
	 */
	@Override
	public String getAsString() {
		return toMTextString();
	}
	
	public static Border parse(String value) {
	    CommandParameterParser parser = new CommandParameterParser();
	    parser.reset(MTextCommand.UNKNOWN, value, value, 0);
	    return parser.parseBorder(value);
	}
	
}
