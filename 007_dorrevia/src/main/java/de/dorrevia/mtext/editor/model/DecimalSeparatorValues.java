/*
 * Holds an immutable pair of decimal and thousands separator characters, by default comma and
 * point, written out as MText keywords by toMTextString.
 */
package de.dorrevia.mtext.editor.model;

public class DecimalSeparatorValues {
	private final char mDecimalSeparator;
	
	private final char mThousandSeparator;

	public DecimalSeparatorValues() {
		this(',', '.');
	}
	
	public DecimalSeparatorValues(final char decimalSeparator, final char thousandSeparator) {
		this.mDecimalSeparator = decimalSeparator;
		this.mThousandSeparator = thousandSeparator;
	}
	
	public char getDecimalSeparator() {
		return mDecimalSeparator;
	}
	
	public char getThousandSeparator() {
		return mThousandSeparator;
	}
	
	/**
	 * Example: (',', '.') gives "COMMA POINT" and ('.', '\'') gives "POINT APOS". Any decimal
	 * character other than comma counts as POINT. A thousands character outside the four cases
	 * adds nothing, so ('.', ' ') gives just "POINT".
	 */
	public String toMTextString() {
		StringBuffer result = new StringBuffer();
		if (mDecimalSeparator == ',')
			result.append("COMMA");
		else
			result.append("POINT");
		switch (mThousandSeparator) {
		case ',':
			result.append(" COMMA");
			break;
		case '.':
			result.append(" POINT");
			break;
		case '\'':
			result.append(" APOS");
			break;
		case '\0':
			result.append(" -");
			break;
		}
		return result.toString();
	}
}
