package de.dorrevia.moms.configuration.extension.api.dynval;

/**
 * This is an exception thrown by a formatter when a problem occurs while creating
 * a String with a dynamic value.
 * 
 *
 */
public class DynamicValueFormatterException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a DynamicValueFormatterException with the given message and cause
	 * @param message
	 * @param causedBy
	 */
	public DynamicValueFormatterException(String message, Throwable causedBy) {
		// The cause may be null, as when the validator meets an unknown data type.
		super(message, causedBy);
	}
}
