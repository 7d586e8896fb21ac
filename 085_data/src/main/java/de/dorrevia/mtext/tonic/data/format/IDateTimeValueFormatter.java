/*
 * Declares the date service that DateValueFormat gets from DataUtils: formatting and parsing
 * either by style constant and DateValueType or by explicit pattern, reading a style's default
 * pattern, and checking whether a pattern is usable.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;

import java.util.Date;

public interface IDateTimeValueFormatter {
    String format(Date date, Language lang, DateValueFormat.DateValueType type, int style);
    String format(Date date, Language language, String pattern);
    
    Date parse(String value, Language language, String pattern);
    Date parse(String value, Language lang, DateValueFormat.DateValueType type, int style);
    
	String getDefaultPattern(Language lang, DateValueFormat.DateValueType type, int style);

	boolean isValidPattern(Language language, String pattern);
}
