/*
 * Configures a stack extension that runs on events 2 and 3, adds two fixed parameter names to the
 * selection and registers its need for the STACK_MCJ resource. It reads nothing from its
 * configuration element and never reports an error.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Validation:
 * 
 * registers the MomsParameters KW_SPLIT_PAGES and KW_SPLIT_SHEETS for selection
 * and requests the resource STACK_MCJ
 */
public class Two2OnesidedValidator extends AbstractStackExtensionConfigurationValidator {

	/**
	 * Returned directly by getEventsToCall, so callers get this shared array rather than a copy.
	 */
	public static int[] EVENTS_TO_CALL = new int[] {2, 3};
	
	public static String[] REQUIRED_MOMS_PARAMETERS = new String[] {
		"KW_SPLIT_PAGES",
		"KW_SPLIT_SHEETS"};
	
	public void validateConfiguration(Element element, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> errorInformations, Stack theStack, Configuration configuration) {

		for (String requiredMomsParameter : REQUIRED_MOMS_PARAMETERS) {
			super.addMomsParameterToSelect(requiredMomsParameter);
		}
		
		// The numbers 3 and 2 here match EVENTS_TO_CALL. Only the pairing with 2 also registers
		// STACK_MCJ as a transient put resource.
		super.addNameOfRequestedResources("STACK_MCJ", 3);
		super.addNameOfRequestedResources("STACK_MCJ", 2);
		super.addNameOfTransientPutResources("STACK_MCJ", 2);
	
	}
	
	@Override
	public int[] getEventsToCall() {
		return EVENTS_TO_CALL;
	}
	
	public Map<ResourceScope, Set<String>> getScopesOfResources() {
		// The resource scopes come from a static call on ResourceScopeExtensionConfiguration, not
		// from any state of this instance.
		return ResourceScopeExtensionConfiguration.getStackMcjScope();
	}
}
