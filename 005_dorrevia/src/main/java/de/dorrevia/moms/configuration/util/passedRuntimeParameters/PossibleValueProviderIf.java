package de.dorrevia.moms.configuration.util.passedRuntimeParameters;

import java.io.Serializable;
import java.util.Collection;

/**
 * Resolves the contents of possibleValues
 */
public interface PossibleValueProviderIf {
	/**
	 * Resolves the contents of possibleValues
	 * @param ctx the context of the {@link Configuration} that is used for getting additional informations
	 * @return the values that are possible values for the {@link PassedRuntimeParameter}
	 * @throws PossibleValueProviderException if the creation of the list fails
	 */
	Collection<Serializable> getValues(StackSetupExtensionContext ctx) throws PossibleValueProviderException;
	/**
	 * gets a name of the created list entries
	 * @return the name of possible values
	 */
	String getName();
}
