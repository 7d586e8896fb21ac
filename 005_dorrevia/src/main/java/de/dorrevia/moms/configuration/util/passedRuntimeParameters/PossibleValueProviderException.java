package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

/**
 * Exception thrown if a {@link PossibleValueProviderIf} could not be executed
 */
public class PossibleValueProviderException extends Exception {
	/**
	 * Providers throw this. Resolution logs it and continues with the remaining sources.
	 */
	public PossibleValueProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
