/*
 * Validates an Invert command and records the invert flag in an InvertConfiguration, which
 * getConfigurationObject returns. The configuration is created on first use, the superclass
 * validates, and then the invert attribute is read through the inherited lookup. Unlike the
 * flip-flop and group validators above, this one reports a missing element as an error of its own.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.InvertConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Validates the command Invert
 */
public class InvertValidator extends AbstractCommandExtensionValidator
{
	/**
	 * The value must be "true" or "false" in any letter case; any other non-empty value is
	 * reported.
	 */
	public static final String ATTR_INVERT = "invert";

	/**
	 * Stays null until validateConfiguration runs, and until then getConfigurationObject returns
	 * null.
	 */
	protected InvertConfiguration invertConfiguration;

	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack,
			Configuration structureConfiguration)
	{
		// An existing object is reused, so repeated validation updates the same configuration.
		if (invertConfiguration == null)
		{
			invertConfiguration = new InvertConfiguration();
		}
		
		// call super method:
		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, invalidConfigurationInfos, stack, structureConfiguration);
		
		// if no configuration element was passed, the subclasses cannot validate anymore:
		if (configurationElement == null)
		{
			// With no element to point at, the error location is resolved from the extension
			// configuration instead.
			invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(),
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("noConfigurationElementPassed"),
							nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}

		String invertString = findAttributeInElementOrParentElements(configurationElement,
				ATTR_INVERT);
		// An absent or empty attribute leaves the invert flag at whatever InvertConfiguration
		// already holds, with no error.
		if ((invertString != null) && (!invertString.equals("")))
		{
			// test, whether the value is a boolean value:
			if (invertString.equalsIgnoreCase("true") || invertString.equalsIgnoreCase("false"))
			{
				// parseBoolean ignores case, so "TRUE" gives true; the explicit check above stops
				// a value like "yes" from silently becoming false.
				invertConfiguration.setInvert(Boolean.parseBoolean(invertString));
			}
			else
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration
						.getParentInfo(), InvalidConfigurationInfo.Severity.ERROR, Messages
						.getString("CommandExtensionValidator.invalidInvertAttribute"),
						nodeResolver.resolveElement(configurationElement, ATTR_INVERT)));
			}
		}
	}

	@Override
	public final Serializable getConfigurationObject()
	{
		// Declared final, so every subclass hands out this same field as its configuration object.
		return invertConfiguration;
	}
}
