package de.dorrevia.moms.configuration.extension.api.stack;

import de.dorrevia.moms.configuration.extension.api.ExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.CommonStackExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Combines event metadata with configuration validation. The per-event getters report what the
 * extension reads and writes at each stack event type.
 * AbstractStackExtensionConfigurationValidator returns null for types with nothing registered.
 */
public interface StackExtensionConfigurationValidator extends StackEventExtension, ExtensionConfigurationValidator {

	/**
	 * Mit dieser Methode kann einem Validator eine Liste von allen Common Stack Extensions übergeben werden, die im
	 * aktuellen Stack definiert sind.
	 * 
	 * @param commonSec Liste mit allen Common Stack Extensions. 
	 */
	public void setCommonStackExtensionConfigurations(List<CommonStackExtensionConfiguration> commonSec);
	
	void validateConfiguration(Element actb, NodeResolver resolver,
			ExtensionConfiguration config,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration);
	
	/**
	 * In AbstractStackExtensionConfigurationValidator, this group selects which group-specific
	 * entries the per-event getters return. Call it before those getters.
	 */
	public void setGroupName(String groupName);

	public List<String> getResourceNamesOfPersistentStoredResources(int stackEventType);
	
	public List<String> getResourceNamesOfTransientPutResources(int stackEventType);
	
	public List<String> getResourceNamesOfRequestedResources(int stackEventType);
	
	public List<String> getParametersNamesOfStoredParameters(int stackEventType);
	
	public List<String> getParameterNamesOfRequestedParameters(int stackEventType);

	public List<String> getKeyNamesOfStoredUserData(int stackEventType);
	
	public List<String> getKeyNamesOfRequestedUserData(int stackEventType);
	
	public List<String> getDocumentParametersToSelect();

	public List<String> getMomsParametersToUpdate(int stackEventType);

	public List<String> getGroupChangeCausingSortParameterNames();
	
	/**
	 * @param stackEventType
	 * @return A list containing the names of all stackRun Parameters written at the given stackEventType. 
	 */
	public List<String> getStackRunParametersToUpdate(int stackEventType);
	
	/**
	 * @param stackEventType
	 * @return A list containing the names of all CollectFile Parameters written at the given stackEventType.  
	 */
	public List<String> getCollectFileParametersToUpdate(int stackEventType);
	
	/**
	 * Set the name of the extension.
	 * @param name
	 */
	void setName(String name);
	

	/**
	 * Returns a map from scopes to sets of resources.
	 * This should be overwritten by newly developed validators.
	 */
	public default Map<ResourceScope, Set<String>> getScopesOfResources() {
		// Raw Collections.EMPTY_MAP, unchecked against the generic type. It is immutable, so
		// putting into it throws UnsupportedOperationException.
		return Collections.EMPTY_MAP;
	}
	

	/**
	 * Returns a map from scopes to sets of runtime parameters.
	 * This should be overwritten by newly developed validators.
	 */
	public default Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters() {
		// Immutable empty map as above. Override the method rather than adding entries to the
		// result.
		return Collections.EMPTY_MAP;
	}
	
	/**
	 * Returns a map from scopes to sets of user data keys.
	 * This should be overwritten by newly developed validators.
	 */
	public default Map<ResourceScope, Set<String>> getScopesOfUserData() {
		// Immutable empty map as above.
		return Collections.EMPTY_MAP;
	}
}
