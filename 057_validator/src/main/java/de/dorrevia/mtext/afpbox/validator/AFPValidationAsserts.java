package de.dorrevia.mtext.afpbox.validator;

import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * For use in tests.
 */
public class AFPValidationAsserts {
	
	private AFPValidationAsserts() {}

	/**
	 * Asserts that the report passes the defined severity level.
	 *
	 * @param report      report
	 * @param minSeverity severity level to pass. Common usage is Severity.ERROR
	 */
	public static void assertValidationPassed(AFPValidationReport report, Severity minSeverity) {
		// Fails as soon as any message is at or above minSeverity. The error text carries the
		// whole report.
		if (!report.passes(minSeverity)) {
			throw new AssertionError(buildReport(report));
		}
	}
	
	
	/**
	 * Asserts that the report does not contain any warnings or errors.
	 *
	 * @param report report
	 */
	public static void assertValidationPassed(AFPValidationReport report) {
		// With WARNING, warnings and errors fail the assertion; INFO messages are tolerated.
		assertValidationPassed(report, Severity.WARNING);
	}
	
	
	/**
	 * Asserts that the report contains only the given messages and does not match any other message.
	 *
	 * @param report     report
	 * @param predicates list of predicates to match. If a report message does not match any predicate, a assertion error
	 *                   is thrown. If a predicate does not find enough matching messages, a assertion error is thrown
	 *                   too.
	 */
	public static void assertContainsOnly(AFPValidationReport report, MessagePredicate... predicates) {
		// Working copy. A matched message is removed, so it counts for one predicate only.
		// Predicates run in argument order, so a broad early predicate can take messages a later
		// one needed.
		List<AFPValidationMessage> remaining = new ArrayList<>(report.getMessages());
		List<MessagePredicate> notMatched = new ArrayList<>();
		
		for (MessagePredicate predicate : predicates) {
			// The loop below iterates over a snapshot of remaining, so removing matched messages
			// inside it does not throw ConcurrentModificationException.
			int matches = 0;
			
			// OR condition, we try to match as many messages as an predicate defines by count
			for (AFPValidationMessage message : new ArrayList<>(remaining)) {
				// The count caps consumption. With count 2 and three matching messages, the third
				// stays in remaining and fails the assertion. Count 0 matches nothing and is never
				// unmet. A negative count consumes every match.
				if (matches == predicate.getCount()) {
					// We have enough messages yet
					break;
				}
				
				if (predicate.test(message)) {
					remaining.remove(message);
					matches++;
				}
			}
			
			// AND condition
			if (matches < predicate.getCount()) {
				notMatched.add(predicate);
			}
		}
		
		// Unmatched messages are reported before unmet predicates; if both occur, only this
		// failure is shown.
		if (!remaining.isEmpty()) {
			String list = remaining.stream().map(p -> "    " + p.toString()).collect(Collectors.joining("\n"));
			String message = String.format("Validation report " +
					"contains one or more messages that does not match any of the predicates:\n%s\n\n%s", list, buildReport(report));
			throw new AssertionError(message);
		} else if (!notMatched.isEmpty()) {
			String list = notMatched.stream().map(p -> "    " + p.toString()).collect(Collectors.joining("\n"));
			String message = String.format("Validation report does not contain " +
					"message(s) to match the following predicates:\n%s\n\n%s", list, buildReport(report));
			throw new AssertionError(message);
		}
	}
	
	
	/**
	 * Testing predicate for validation messages.
	 */
	public interface MessagePredicate {
		
		int getCount();
		
		boolean test(AFPValidationMessage message);
		
	}
	
	/**
	 * Create message predicate for the given parameters.
	 *
	 * @param findPattern regular expression pattern to search in validation message description
	 * @param severity    severity level the message needs to have. A predicate testing WARNING level only will fail if the
	 *                    message has a ERROR level.
	 * @param count       number of messages that need to match the predicate. If the predicated messages count do not match
	 *                    the expected count, report can't be proven.
	 * @return the predicate
	 */
	public static MessagePredicate messages(String findPattern, Severity severity, int count) {
		// Compiled eagerly, so an invalid regex throws PatternSyntaxException when the predicate
		// is built, not while asserting.
		Pattern compiledFindPattern = Pattern.compile(findPattern);
		
		return new MessagePredicate() {
			@Override
			public int getCount() {
				return count;
			}
			
			@Override
			public boolean test(AFPValidationMessage message) {
				// find() matches anywhere in the description, so use ^ and $ for a full match.
				// Severity must be equal, not merely at least.
				return compiledFindPattern.matcher(message.getDescription()).find() &&
						message.getSeverity() == severity;
			}
			
			@Override
			public String toString() {
				return String.format("MessagePredicate[pattern: '%s', severity: %s, count: %d]",
						findPattern, severity, count);
			}
		};
	}
	
	
	/**
	 * Create message predicate that only allows one matching message.
	 *
	 * @see #messages(String, Severity, int) for parameters documentation
	 */
	public static MessagePredicate message(String findPattern, Severity severity) {
		return messages(findPattern, severity, 1);
	}
	
	
	/**
	 * Create error message predicate, that only allows one matching error message.
	 *
	 * @see #messages(String, Severity, int) for parameters documentation
	 */
	public static MessagePredicate errorMessage(String findPattern) {
		return message(findPattern, Severity.ERROR);
	}
	
	
	/**
	 * Create warning message predicate, that only allows one matching warning message.
	 *
	 * @see #messages(String, Severity, int) for parameters documentation
	 */
	public static MessagePredicate warningMessage(String findPattern) {
		return message(findPattern, Severity.WARNING);
	}
	
	
	/**
	 * Create info message predicate, that only allows one matching info message.
	 *
	 * @see #messages(String, Severity, int) for parameters documentation
	 */
	public static MessagePredicate infoMessage(String findPattern) {
		return message(findPattern, Severity.INFO);
	}
	
	
	/**
	 * Create error message predicate, that allows the given number of matching error messages.
	 *
	 * @see #messages(String, Severity, int) for parameters documentation
	 */
	public static MessagePredicate errorMessages(String findPattern, int count) {
		return messages(findPattern, Severity.ERROR, count);
	}
	
	
	/**
	 * Create warning message predicate, that allows the given number of matching warning messages.
	 *
	 * @see #messages(String, Severity, int) for parameters documentation
	 */
	public static MessagePredicate warningMessages(String findPattern, int count) {
		return messages(findPattern, Severity.WARNING, count);
	}
	
	
	/**
	 * Create info message predicate, that allows the given number of matching info messages.
	 *
	 * @see #messages(String, Severity, int) for parameters documentation
	 */
	public static MessagePredicate infoMessages(String findPattern, int count) {
		return messages(findPattern, Severity.INFO, count);
	}
	
	
	private static String buildReport(AFPValidationReport report) {
		// INFO threshold so the failure text lists every message.
		String text = AFPValidationReportFormatter.DEFAULT.buildReport(report, Severity.INFO);
		return "VALIDATION REPORT:\n" + text;
	}
	
}
