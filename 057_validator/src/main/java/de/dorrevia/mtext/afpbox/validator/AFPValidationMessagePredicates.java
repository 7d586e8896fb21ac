/*
 * Builds message predicates that search each description for a regular expression anywhere in the
 * text, or for its absence; the pattern is compiled once, when the predicate is created.
 */
package de.dorrevia.mtext.afpbox.validator;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AFPValidationMessagePredicates {
	
	public static Predicate<AFPValidationMessage> contains(String findRegex) {
		Pattern compiled = Pattern.compile(findRegex);
		
		return message -> {
			Matcher matcher = compiled.matcher(message.getDescription());
			return matcher.find();
		};
	}
	
	public static Predicate<AFPValidationMessage> notContains(String findRegex) {
		return contains(findRegex).negate();
	}
}
