/*
 * Declares number formatting and parsing for a language, optionally with explicit decimal and
 * grouping separators and limits on integer and fraction digits. It also turns an already
 * formatted string into a currency display and builds a language's default NumberValueFormat.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;

public interface INumberValueFormatter {
	/**
	 * Maximum number of fraction digits.
	 */
	public static final int MAX_FRACTION_DIGITS = 9;
	
	String format(Number number, char decimalSeparator, char groupingSeparator, int minimumFractionDigits, int maximumFractionDigits, Language lang);
    String format(Number number, Language lang, int minimumIntegerDigits, int maximumFractionDigits);

    Number parse(String value, char decimalSeparator, char groupingSeparator, Language lang);
    Number parse(String value, Language lang);

	String formatCurrency(String value, NumberValueFormat.CurrencyFormatType currencyFormatType, String currency);
    String formatCurrency(String value, Language language);
    
	NumberValueFormat createDefaultFormat(Language language);
}
