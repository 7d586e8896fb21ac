/*
 * Validates the info-post command. After the shared command checks and mapping load, it requires
 * the TARIFFRESULTID document parameter, translated through the mapping, to exist with type Long.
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

public class MdoInfoPostValidator extends MdoCommandExtensionValidator {
	
	public MdoInfoPostValidator()
	{
	}
	
	@Override
	public void validateConfiguration(Element parentConfigurationNode,
			NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration) {
		// Must come before the parameter check, because it loads the mapping that
		// validateDocumentParameter needs; without the mapping that check returns without
		// reporting anything.
		super.validateConfiguration(parentConfigurationNode, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
	
		// A missing parameter adds an ERROR, and so does a declared type other than Long, compared
		// ignoring case.
		validateDocumentParameter(DOCUMENT_PARAMETER_NAME_TARIFFRESULTID, "Long", parentConfigurationNode, extensionConfiguration, stack); //$NON-NLS-1$
	}
}
