/*
 * Validates the add-service product-marking command. After the shared add-service checks, it
 * requires a configured command length of at least 3. The error message reuses the
 * transaction-number message key, filled with this class's minimum.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands.mdo;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.MdoValidatorMessages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.Collection;

import org.w3c.dom.Element;

public class MdoAddServiceProductMarkingValidator extends MdoAddServiceCommandExtensionValidator {
	
	/**
	 * Minimum command length; a public non-final static read on each validation.
	 */
	public static int COMMAND_LENGTH = 3;
	
	public MdoAddServiceProductMarkingValidator()
	{
	}
	
	@Override
	public void validateConfiguration(Element parentConfigurationNode,
			NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
			ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration configuration) {
		super.validateConfiguration(parentConfigurationNode, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
	
		// A length of 2 or less adds an ERROR; e.g. 2 fails and 3 passes. The error is attached to
		// the resolved node without naming an attribute, unlike the description and
		// transaction-number checks, which point at the length attribute.
		if(commandConfiguration.getCommand().getLength() < COMMAND_LENGTH) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
					InvalidConfigurationInfo.Severity.ERROR, 
					MessageFormat.format(MdoValidatorMessages.getString("MdoAddServiceTransNoValidator.invalidCommandLength"), COMMAND_LENGTH), //$NON-NLS-1$
					resolveNode(parentConfigurationNode, extensionConfiguration, stack)));
		}
	}
}
