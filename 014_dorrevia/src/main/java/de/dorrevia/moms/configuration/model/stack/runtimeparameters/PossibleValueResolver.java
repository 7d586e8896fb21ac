package de.dorrevia.moms.configuration.model.stack.runtimeparameters;

/**
 * 
 * Interface to decouple the resolving of a possible value. It can be used by classes to map the value in a correct way without knowing the exact structure.
 *
 *
 */
public interface PossibleValueResolver {
	/**
	 * The possible value is a constant string.
	 */
	void constantValue(String value);
	
	/**
	 * The possible value constant are referenced by the given id.
	 */
	void valuePack(String packId);
	
	/**
	 * The possible values will be resolved by the referenced value provider.
	 */
	void valueProvider(String providerId);
}
