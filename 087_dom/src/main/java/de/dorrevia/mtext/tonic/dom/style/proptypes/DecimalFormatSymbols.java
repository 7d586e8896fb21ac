/*
 * Holds a pair of separator characters, one for decimals and one for grouping, as a source-tracked
 * primitive value. Neither character can change after construction.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

public class DecimalFormatSymbols implements SourceTrackPrimitiveValue {
	
	private final char mDecimalSeparator;
	private final char mGroupingSeparator;

	public DecimalFormatSymbols(char decimalSeparator, char groupingSeparator) {
		mDecimalSeparator = decimalSeparator;
		mGroupingSeparator = groupingSeparator;
	}
	
	public char getDecimalSeparator() {
		return mDecimalSeparator;
	}
	
	public char getGroupingSeparator() {
		return mGroupingSeparator;
	}
	
	@Override
	public String toString() {
		return "DecimalFormatSymbols('" + mDecimalSeparator + "','" + mGroupingSeparator + "')";
	}
    
	/**
	 * Each call builds a new instance with '.' as the decimal separator and ',' for grouping, so
	 * callers never share an object.
	 */
	public static DecimalFormatSymbols getDefaultInstance() {
		return new DecimalFormatSymbols('.', ',');
	}
}
