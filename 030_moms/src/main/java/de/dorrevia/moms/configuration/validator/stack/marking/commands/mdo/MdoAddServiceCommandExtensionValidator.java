/*
 * Provides the check shared by the add-service validators. It runs the parent's common command
 * validation and mapping load, then requires the ADDSERVICE document parameter to exist with type
 * Character. Subclasses call this first and add their own checks after it.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

public class MdoAddServiceCommandExtensionValidator extends MdoCommandExtensionValidator {	
	
	public MdoAddServiceCommandExtensionValidator()
	{
	}
	
	@Override
	public void validateConfiguration(Element parentConfigurationNode,
			NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration) {
		// Must come first: the parent loads the parameter mapping, and without that map
		// validateDocumentParameter returns without checking anything.
		super.validateConfiguration(parentConfigurationNode, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
	
		// The type comparison ignores case, so a parameter declared as "character" also passes.
		validateDocumentParameter(DOCUMENT_PARAMETER_NAME_ADDSERVICE, "Character", parentConfigurationNode, extensionConfiguration, stack); //$NON-NLS-1$
	}
}
