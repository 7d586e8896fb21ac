/*
 * Validates the add-service transaction-number command. Beyond the ADDSERVICE check, it requires
 * ADDSERVICETRANSNO as Long and COUNTRY as Character. It then applies a minimum command length of
 * 17 through a separate overridable method. That method runs last, after all parameter checks, so
 * a subclass can replace only the length rule and keep the parameter checks.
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

public class MdoAddServiceTransNoValidator extends MdoAddServiceCommandExtensionValidator {
	
	/**
	 * Minimum command length, a public non-final static read on each call of the length hook.
	 */
	public static int COMMAND_LENGTH = 17;
	
	/**
	 * The length rule sits in its own method so subclasses can override it; e.g. a length of 16
	 * adds an ERROR tied to the length attribute, while 17 passes.
	 */
	protected void _validateConfiguration(
		Element parentConfigurationNode,
		NodeResolver nodeResolver,
		ExtensionConfiguration extensionConfiguration,
		ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator,
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
		Stack stack,
		Configuration configuration)
	{
		if(commandConfiguration.getCommand().getLength() < COMMAND_LENGTH) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
					InvalidConfigurationInfo.Severity.ERROR, 
					MessageFormat.format(MdoValidatorMessages.getString("MdoAddServiceTransNoValidator.invalidCommandLength"), COMMAND_LENGTH), //$NON-NLS-1$
					resolveNode(parentConfigurationNode, extensionConfiguration, stack),
					XML_ATTR_LENGTH, true));
		}
	}
	
	@Override
	public void validateConfiguration(Element parentConfigurationNode,
		NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration,
		ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator,
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
		Stack stack, Configuration configuration) {
		// Runs first so that the mapping is loaded and ADDSERVICE is checked before the parameters
		// below.
		super.validateConfiguration(parentConfigurationNode, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
	
		validateDocumentParameter(DOCUMENT_PARAMETER_NAME_ADDSERVICETRANSNO, "Long", parentConfigurationNode, extensionConfiguration, stack); //$NON-NLS-1$
		
		validateDocumentParameter(DOCUMENT_PARAMETER_NAME_COUNTRY, "Character", parentConfigurationNode, extensionConfiguration, stack); //$NON-NLS-1$
		
		// Dispatches to the overridable method, so a subclass's version runs here instead of the
		// 17-character check.
		_validateConfiguration(parentConfigurationNode, nodeResolver, extensionConfiguration, parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
	}
}
