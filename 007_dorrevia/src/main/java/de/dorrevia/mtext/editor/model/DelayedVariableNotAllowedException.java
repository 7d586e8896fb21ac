/*
 * Reports an invalid variable name for a delayed variable used where none is allowed. Two static
 * helpers build the English and localized messages from the expression and the name.
 */
package de.dorrevia.mtext.editor.model;

public class DelayedVariableNotAllowedException extends InvalidVariableNameException {
	
	public DelayedVariableNotAllowedException(final String expression, final String variableName) {
		super(formatMessage(expression, variableName), formatLocalizedMessage(expression, variableName), variableName);
	}

	private static String formatMessage(final String expression, final String variableName) {
		// Example: expression "IF *X" with name "*X" gives "Variable name *X in expression IF *X
		// is invalid. Delayed variable is not allowed here."
		return "Variable name " + variableName + " in expression " + expression + " is invalid. Delayed variable is not allowed here.";
	}
	
	private static String formatLocalizedMessage(final String expression, final String variableName) {
		return Localizator.formatMessage("DELAYED_VARIABLE_NOT_ALLOWED", expression, variableName);
	}
}
