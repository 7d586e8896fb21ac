/*
 * Immutable line spacing made of an int value and a type: DEFAULT follows the font size, PERCENT
 * scales it, and FIX is an absolute value. getValue(int) resolves it against a font size, while
 * getAsString and toString both return toMTextString.
 */
package de.dorrevia.mtext.editor.model;

/**
 * Line spacing, can be given as an absolute value, as a percentage of the
 * font size, or by a default value.
 * 
 */
public class LineSpacing implements IPropertyValue {

	public static final LineSpacing DEFAULT = 
			new LineSpacing(0, LineSpacingType.DEFAULT);

	public enum LineSpacingType { DEFAULT, FIX, PERCENT };

	private final int mValue;
	private final LineSpacingType mType;
	
	
	public LineSpacing(int value, LineSpacingType type) {
		mValue = value;
		mType = type;
	}
	
	
	@Override
	public String getAsString() {
		return toMTextString();
	}
	
	
	/**
	 * @see IPropertyValue#toMTextString()
	 */
	@Override
	public String toMTextString() {
		if (LineSpacingType.DEFAULT.equals(mType)) {
			return "DEFAULT";
		}
		else if (LineSpacingType.PERCENT.equals(mType)) {
			return mValue + "%"; 
		}
		else {
			return new UnitValue(mValue, UnitValue.INTERNAL).toString(UnitValue.CM);
		}
	}
	
	
	@Override
	public String toString() {
		return toMTextString();
	}
	
	
	public int getValue(int fontSize) {
		if (mType == LineSpacingType.PERCENT) {
			// Multiplies before dividing, with int truncation: 150 percent of 12 gives 1800/100 =
			// 18, and 150 percent of 11 gives 1650/100 = 16.
			return fontSize * mValue / 100; 
 		} 
		else if (mType == LineSpacingType.DEFAULT) {
			return fontSize;
		} 
		else {
			// FIX ignores fontSize and returns the stored value, the same INTERNAL unit value that
			// toMTextString formats in CM.
			return mValue;
		}
	}
	

	public int getValue() {
		return mValue;
	}

	
	public LineSpacingType getType() {
		return mType;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mType == null) ? 0 : mType.hashCode());
		result = prime * result + mValue;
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
		LineSpacing other = (LineSpacing) obj;
		if (mType != other.mType)
			return false;
		if (mValue != other.mValue)
			return false;
		return true;
	}

}
