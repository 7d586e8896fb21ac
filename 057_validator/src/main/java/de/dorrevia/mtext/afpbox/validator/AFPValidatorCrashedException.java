/*
 * Unchecked RuntimeException subclass built from a message, a cause, or both; callers need not
 * declare it.
 */
package de.dorrevia.mtext.afpbox.validator;

public class AFPValidatorCrashedException extends RuntimeException {
	
	public AFPValidatorCrashedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public AFPValidatorCrashedException(Throwable cause) {
		super(cause);
	}
	
	public AFPValidatorCrashedException(String message) {
		super(message);
	}
	
}
