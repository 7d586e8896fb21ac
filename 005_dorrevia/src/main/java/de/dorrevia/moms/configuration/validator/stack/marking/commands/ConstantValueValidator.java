/*
 * Validates a command that emits a fixed value. The required value attribute is stored as a String
 * when the command's encoding is STRING and as a Long otherwise. Position handling and the shared
 * configuration object come from ConfigurablePositionCommandValidator.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.ConstantValueConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;

import org.w3c.dom.Element;

public class ConstantValueValidator extends ConfigurablePositionCommandValidator
{
	public static final String ATTR_VALUE = "value";

	/**
	 * This initial instance is replaced on each validateConfiguration call by the shared
	 * configuration object. The value set below therefore lands in the object that
	 * getConfigurationObject returns.
	 */
	private ConstantValueConfiguration constantValueConfiguration = new ConstantValueConfiguration();

	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> ret, Stack stack, Configuration configuration)
	{
		// Installing the subtype before the superclass call stops the superclass from creating a
		// plain position configuration, which the cast could not accept.
		if (super.configurablePositionCommandConfiguration == null)
			super.configurablePositionCommandConfiguration = new ConstantValueConfiguration();

		this.constantValueConfiguration = (ConstantValueConfiguration) super.configurablePositionCommandConfiguration;

		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, ret, stack, configuration);
		if (configurationElement == null)
			return;

		String value = findAttributeInElementOrParentElements(configurationElement, ConstantValueValidator.ATTR_VALUE);
		// A missing or empty value is an error, and nothing is stored.
		if (value == null || value.equals("")) {
			ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
				Messages.getString("ConstantValueValidator.noValueAttribute"), nodeResolver.resolveElement(
					configurationElement, ConstantValueValidator.ATTR_VALUE), ConstantValueValidator.ATTR_VALUE, true));
		}
		else {
			Serializable objectValue;
			// non-string encodings require a numeric value
			if(super.commandConfiguration.getCommand()._getEncoding() == Command.Encoding.STRING)
				objectValue = value;
			else {
				try {
					// Long.parseLong accepts only a decimal integer with an optional sign. For
					// example, "42" becomes 42L, while "4.2", "0x2A" or a number beyond the long
					// range throws NumberFormatException.
					long longValue = Long.parseLong(value);
					objectValue = new Long(longValue);
				}
				catch (NumberFormatException e) {
					ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(),
						Severity.ERROR, MessageFormat.format(Messages.getString("ConstantValueValidator.valueNotNumeric"), value),
						nodeResolver.resolveElement(configurationElement, ConstantValueValidator.ATTR_VALUE)));
					// Returning skips setValue, so a rejected value is never written to the
					// configuration.
					return;
				}
			}
			this.constantValueConfiguration.setValue(objectValue);
		}
	}
}
