package de.dorrevia.mtext.afpbox.validator;

/**
 * Can be thrown in a validation task method. Signals the
 * validator runner that the validation task is skipped. (E.g. due to incomplete
 * input data.)
 */
public class AFPValidationSkippedException extends RuntimeException {

	public AFPValidationSkippedException(String message) {
		super(message);
	}

	public AFPValidationSkippedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Same text as AFPValidationContext.logValidationPartSkipped(Class).
	 */
	public AFPValidationSkippedException(Class<?> taskOnWhichCurrentTaskDepends) {
		this("It depends on " + taskOnWhichCurrentTaskDepends.getSimpleName());
	}
}
