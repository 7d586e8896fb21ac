/*
 * Validates an end-of-group marking command. On top of the group position handling, it reads an
 * optional invert flag into an EndOfGroupConfiguration. Every method that declares parameters,
 * user data, resources or document parameters returns null for this command.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.EndOfGroupConfiguration;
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
import java.util.List;

import org.w3c.dom.Element;

public class EndOfGroupValidator extends ConfigurablePositionGroupCommandValidator
{
	private static final String ATTR_INVERT = "invert";

	/**
	 * Typed alias of the inherited groupingExtensionConfiguration, assigned in
	 * validateConfiguration.
	 */
	private EndOfGroupConfiguration endOfGroupConfiguration;

	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver, ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
		PrintingParameterValidator printingParameterValidator, Collection<InvalidConfigurationInfo> ret, Stack stack, Configuration configuration)
	{
		// Installing the subtype first stops ConfigurablePositionGroupCommandValidator from
		// creating its own base type, which the cast could not accept.
		if (super.groupingExtensionConfiguration == null)
			super.groupingExtensionConfiguration = new EndOfGroupConfiguration();

		this.endOfGroupConfiguration = (EndOfGroupConfiguration) super.groupingExtensionConfiguration;
		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration, parameterValidator,
			printingParameterValidator, ret, stack, configuration);
		if (configurationElement == null)
			return;

		String invertString = findAttributeInElementOrParentElements(configurationElement, ATTR_INVERT);
		// Only a null result skips the flag. An empty string fails the true/false check below and
		// is reported as invalid.
		if (invertString != null) {
			// Case is ignored, so "TRUE" and "false" both pass. Boolean.parseBoolean also ignores
			// case, so "TRUE" becomes true.
			if (!invertString.equalsIgnoreCase("true") && !invertString.equalsIgnoreCase("false")) {
				ret.add(new InvalidConfigurationInfo(this.parentInfo, Severity.ERROR,
					Messages.getString("CommandExtensionValidator.invalidInvertAttribute"),
					nodeResolver.resolveElement(configurationElement, ATTR_INVERT)));
			}
			else {
				this.endOfGroupConfiguration.setInvert(Boolean.parseBoolean(invertString));
			}
		}
	}

	/**
	 * Returns null rather than an empty list, so no requested parameters are named. Each
	 * declaration method below follows the same pattern for its own kind of item.
	 */
	@Override
	public List<String> getParameterNamesOfRequestedParameters()
	{
		return null;
	}

	@Override
	public List<String> getParametersNamesOfStoredParameters()
	{
		return null;
	}

	@Override
	public List<String> getDocumentParametersToSelect()
	{
		return null;
	}

	@Override
	public List<String> getKeyNamesOfRequestedUserData()
	{
		return null;
	}

	@Override
	public List<String> getKeyNamesOfStoredUserData()
	{
		return null;
	}

	@Override
	public List<String> getMomsParametersToUpdate()
	{
		return null;
	}

	@Override
	public List<String> getResourceNamesOfRequestedResources()
	{
		return null;
	}
	
	@Override
	public List<String> getResourceNamesOfTransientPutResources() {
		return null;
	}

	@Override
	public List<String> getResourceNamesOfPersistentStoredResources()
	{
		return null;
	}
}
