package de.dorrevia.mtext.afpbox.validator;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity;

import java.util.Locale;

/**
 * Context for exchange between validator runtime and validation tasks.
 * Validation tasks use this context to report validation messages to the user.
 */
public interface AFPValidationContext {

	/**
	 * Add message with the given severity to validation report.
	 */
	void log(AFPNode context, Severity severity, String message);

	/**
	 * Add info message to validation report.
	 */
	default void logInfo(AFPNode context, String message) {
		// This overload is chosen when no arguments follow, so a '%' in the message is kept
		// literally.
		log(context, Severity.INFO, message);
	}

	/**
	 * Add formatted info message to validation report.
	 */
	default void logInfo(AFPNode context, String messageFormat, Object... args) {
		// Locale.US keeps output independent of the default locale, e.g. %.1f of 2.5 gives "2.5",
		// never "2,5". A format that does not match its arguments throws from String.format.
		log(context, Severity.INFO, String.format(Locale.US, messageFormat, args));
	}

	/**
	 * Add warning message to validation report.
	 */
	default void logWarning(AFPNode context, String message) {
		log(context, Severity.WARNING, message);
	}

	/**
	 * Add formatted warning message to validation report.
	 */
	default void logWarning(AFPNode context, String messageFormat, Object... args) {
		log(context, Severity.WARNING, String.format(Locale.US, messageFormat, args));
	}

	/**
	 * Add error message to validation report.
	 */
	default void logError(AFPNode context, String message) {
		log(context, Severity.ERROR, message);
	}

	/**
	 * Add formatted error message to validation report.
	 */
	default void logError(AFPNode context, String messageFormat, Object... args) {
		log(context, Severity.ERROR, String.format(Locale.US, messageFormat, args));
	}

	/**
	 * Log that current validation method is skipped.
	 */
	void logValidationPartSkipped(String message);
	
	/**
	 * Log that current validation method is skipped.
	 *
	 * @param taskOnWhichCurrentTaskDepends task on which the current task depends.
	 */
	default void logValidationPartSkipped(Class<?> taskOnWhichCurrentTaskDepends) {
		// Same text as AFPValidationSkippedException(Class); only the simple class name is used.
		logValidationPartSkipped("It depends on " + taskOnWhichCurrentTaskDepends.getSimpleName());
	}
}
