package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

import de.dorrevia.moms.configuration.DateParser;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Function for parsing
 */
public interface ParseFunction {
	/**
	 * parse a String to the specific type
	 * @param possibleValue String to parse
	 * @return Object representation of the given String
	 * @throws ParseException if the String can't be parsed
	 */
	Serializable apply(String possibleValue) throws ParseException;

	/**
	 * Creates a {@link ParseFunction} for the name of a {@link DataType}
	 * @param type name of the {@link DataType} the {@link ParseFunction} is used for
	 * @param dateParserFunction dateparser used as function, for example {@code s -> new DateParser(configuration).parseDate(s)}
	 * @return the created {@link ParseFunction}, {@code null} if {@link DataType} isn't supported
	 */
	static ParseFunction forType(String type, ParseFunction dateParserFunction) {
		// A null type makes this switch throw NullPointerException. Names match exactly and
		// case-sensitively, so "boolean" is unsupported.
		switch(type) {
		case "Boolean" :
			// Boolean.parseBoolean never throws: any text other than "true", ignoring case, gives
			// false.
			return possibleValue -> Boolean.parseBoolean(possibleValue);
		case "Float" :
			return possibleValue -> Float.parseFloat(possibleValue);
		case "Integer" :
			return possibleValue -> Integer.parseInt(possibleValue);
		case "Long" :
			return possibleValue -> Long.parseLong(possibleValue);
		case "Character" :
			// Character values are kept as given, so this parser never fails and accepts an empty
			// string.
			return possibleValue -> possibleValue;
		case "Timestamp" :
			return possibleValue -> {
				// Database date functions become the constant "SYSTEMTIME" without parsing.
				// dateParserFunction is only called here, so other types never use it.
				return DateParser.isDatabaseDateFunction(possibleValue) ? "SYSTEMTIME" : new ParsedPossibleValue(possibleValue, dateParserFunction.apply(possibleValue));
			};
		}
		// Unsupported types give null, and every caller has to check for it.
		return null;
	}
}
