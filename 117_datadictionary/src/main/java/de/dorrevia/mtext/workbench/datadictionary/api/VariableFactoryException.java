package de.dorrevia.mtext.workbench.datadictionary.api;

/**
 * Exception thrown by the {@link VariableFactory} methods.
 */
public class VariableFactoryException extends Exception
{
	/**
	 * Create a new exception with the specified text.
	 *
	 * @param message The exception text.
	 */
	public VariableFactoryException(String message)
	{
		// Checked exception carrying only a message, so callers must catch or declare it.
		super(message);
	}
}
