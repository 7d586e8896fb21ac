package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Printfile cover page validator.
 * This validator only adds "STACK_MCJ" to the lists of requested and transient put resources.
 */
public class PrintfileCoverpageValidator extends AbstractPrintfileCoverpageValidator
{
	@Override
	public List<String> getResourceNamesOfRequestedResources(int eventType)
	{
		// STACK_MCJ is requested only for event 2. Every other event gets null, not an empty list.
		if (eventType != 2)
		{
			return null;
		}

		// Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
		return Arrays.asList(new String[] { "STACK_MCJ" });
	}

	/**
	 * Get the names of all resources that must be put in transiet in this rendering extension 
	 * 
	 * @param eventType
	 * @return resource names
	 */
	@Override
	public List<String> getResourceNamesOfTransientPutResources(int eventType)
	{
		if (eventType != 2)
		{
			return null;
		}

		return Arrays.asList(new String[] { "STACK_MCJ" });
	}
	
	/**
	 * The scopes come from the shared STACK_MCJ scope definition.
	 */
	@Override
	public Map<ResourceScope, Set<String>> getScopesOfResources()
	{
		// here we know exaclty what resources this extension requires to function correctly
		return ResourceScopeExtensionConfiguration.getStackMcjScope();  
	}
}
