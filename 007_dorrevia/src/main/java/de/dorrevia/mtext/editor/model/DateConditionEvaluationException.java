/*
 * Reports a condition evaluation error with English and localized messages. The second constructor
 * also keeps the underlying cause.
 */
package de.dorrevia.mtext.editor.model;

public class DateConditionEvaluationException extends MTextFormatException {
	public DateConditionEvaluationException(final String message, final String localizedMessage) {
		super(MTextFormattingErrorType.CONDITION_EVALUATION_ERROR, message, localizedMessage);
	}

	public DateConditionEvaluationException(final String message, final String localizedMessage, final Throwable cause) {
		super(MTextFormattingErrorType.CONDITION_EVALUATION_ERROR, message, localizedMessage, cause);
	}
}
