/*
 * Abstract base for group marking commands with an optional position attribute, built on
 * GroupCommandValidator and its shared groupingExtensionConfiguration field. Like the non-group
 * variant, it installs its configuration subtype before delegating upward. It then maps the
 * position string through a single name table, with no legacy fallback.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.ConfigurablePositionGroupCommandConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.commands.ConfigurablePositionGroupCommandConfiguration.Position;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo.Severity;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

public abstract class ConfigurablePositionGroupCommandValidator extends GroupCommandValidator
{
	public static final String ATTR_POSITION = "position";

	/**
	 * Typed alias of the inherited groupingExtensionConfiguration, reassigned on each
	 * validateConfiguration call.
	 */
	private ConfigurablePositionGroupCommandConfiguration configurablePositionGroupCommandConfiguration;

	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> ret, Stack stack, Configuration configuration)
	{
		// A subclass such as EndOfGroupValidator fills the field with its own subtype first, so
		// this creates the base type only if nothing did. The cast relies on the field holding a
		// ConfigurablePositionGroupCommandConfiguration.
		if (super.groupingExtensionConfiguration == null)
			super.groupingExtensionConfiguration = new ConfigurablePositionGroupCommandConfiguration();

		this.configurablePositionGroupCommandConfiguration = (ConfigurablePositionGroupCommandConfiguration) super.groupingExtensionConfiguration;
		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, ret, stack, configuration);
		// No error is added here for a null element; the method just stops after the superclass
		// checks.
		if (configurationElement == null)
			return;

		String positionString = findAttributeInElementOrParentElements(configurationElement, ConfigurablePositionGroupCommandValidator.ATTR_POSITION);
		if (positionString != null && !positionString.equals("")) {
			Position position = null;
			try {
				// An unknown name makes getU throw IllegalArgumentException. It is reported with
				// the same message key as the non-group validator, and no position is set.
				position = ConfigurablePositionGroupCommandConfiguration.positions.getU(positionString);
				this.configurablePositionGroupCommandConfiguration.setPosition(position);
			}
			catch (IllegalArgumentException e) {
				ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
					Messages.getString("ConfigurablePositionCommandValidator.invalidPositionAttribute"),
					nodeResolver.resolveElement(configurationElement, ATTR_POSITION)));
			}
		}
		
	}
}
