package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

/**
 * Validator interface for {@link PossibleValueProviderIf}s
 */
public interface PossibleValueProviderValidatorIf {
	/**
	 * Validates the accepted type of the {@link PossibleValueProviderIf}
	 * @param type the type that will be used
	 * @return {@code true} if the {@code type} is accepted by the {@link PossibleValueProviderIf}
	 */
	boolean isTypeValid(String type);
	/**
	 * gets the name of {@link PossibleValueProviderIf}s that are validated by this validator
	 * @return the name that is used in the validation messages
	 */
	String getName();
}
