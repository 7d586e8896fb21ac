/*
 * Base validator for marking commands with an optional position. It owns the command configuration
 * object shared with its subclasses, reports a missing configuration element, and maps the
 * position attribute to a Position value, trying current names first and legacy names second.
 * Subclasses place their own configuration subtype in the shared field before calling
 * validateConfiguration here. The null check therefore creates a plain configuration only when
 * this class is used directly.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.ConfigurablePositionCommandConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.commands.ConfigurablePositionCommandConfiguration.Position;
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
import java.util.Collection;

import org.w3c.dom.Element;

public class ConfigurablePositionCommandValidator extends AbstractCommandExtensionValidator
{
	public static final String ATTR_POSITION = "position";

	/**
	 * Shared with subclasses, which replace it with their own subtype. getConfigurationObject
	 * returns whatever object is stored here, so each subclass exposes its own configuration
	 * through that final method.
	 */
	protected ConfigurablePositionCommandConfiguration configurablePositionCommandConfiguration;

	@Override
	public final Serializable getConfigurationObject()
	{
		return this.configurablePositionCommandConfiguration;
	}

	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> ret, Stack stack, Configuration configuration)
	{
		if (this.configurablePositionCommandConfiguration == null)
			this.configurablePositionCommandConfiguration = new ConfigurablePositionCommandConfiguration();

		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, ret, stack, configuration);

		// Subclasses that see a null element return silently and rely on this error. The node for
		// the report is resolved from the extension configuration, because there is no element to
		// point at.
		if (configurationElement == null) {
			ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
				Messages.getString("noConfigurationElementPassed"), nodeResolver.resolveNode(extensionConfiguration, null)));
			return;
		}

		String positionString = findAttributeInElementOrParentElements(configurationElement, ConfigurablePositionCommandValidator.ATTR_POSITION);
		// An absent or empty position is not an error, and this method then sets no position.
		if (positionString != null && !positionString.equals("")) {
			Position position = null;
			try {
				// getU signals an unknown name with IllegalArgumentException. A name found only in
				// positionsOld still sets a position, and only a name found in neither table is
				// reported.
				position = ConfigurablePositionCommandConfiguration.positions.getU(positionString);
				this.configurablePositionCommandConfiguration.setPosition(position);
			}
			catch (IllegalArgumentException e) {
				// fall back to the legacy position names
				try {
					position = ConfigurablePositionCommandConfiguration.positionsOld.getU(positionString);
					this.configurablePositionCommandConfiguration.setPosition(position);
				}
				catch (IllegalArgumentException e2) {
					ret.add(new InvalidConfigurationInfo(super.commandConfiguration.getParentInfo(), Severity.ERROR,
						Messages.getString("ConfigurablePositionCommandValidator.invalidPositionAttribute"),
						nodeResolver.resolveElement(configurationElement, ATTR_POSITION)));
				}
			}
		}
	}
}
