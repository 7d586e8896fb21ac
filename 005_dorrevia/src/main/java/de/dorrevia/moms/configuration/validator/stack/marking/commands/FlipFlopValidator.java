/*
 * Validates the configuration element of a flip-flop command and fills a FlipFlopConfiguration
 * with a parameter name and a boolean initial value. Before the superclass runs, the method makes
 * sure the inherited configurable-position configuration object exists and is a
 * FlipFlopConfiguration, so both levels write into one shared object. The method then reads
 * parameterName and initialValue through the inherited attribute lookup. Every problem is added to
 * the caller's collection as an ERROR entry and is never thrown, so validation continues past each
 * fault.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.FlipFlopConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.text.MessageFormat;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Validator for the FlipFlop extension.
 */
public class FlipFlopValidator extends ConfigurablePositionCommandValidator
{
	/**
	 * Attribute naming the parameter the flip-flop works on; its value must be known to the
	 * ParameterValidator passed in.
	 */
	public static final String ATTR_PARAMETER_NAME = "parameterName";

	/**
	 * Attribute for the starting state; only text that parses to 0 or 1 is accepted, and these map
	 * to false and true.
	 */
	public static final String ATTR_INITIAL_VALUE = "initialValue";

	/**
	 * Cast of the inherited configuration object to the internal
	 * FlipFlopConfiguration
	 */
	private FlipFlopConfiguration flipFlopConfiguration;

	/**
	 * Order matters here: the configuration object is created before super.validateConfiguration,
	 * so the superclass and this method complete the same FlipFlopConfiguration instance.
	 */
	@Override
	public void validateConfiguration(Element configurationElement, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
			Stack stack, Configuration structureConfiguration)
	{
		// this validator needs a flip flop configuration:
		if (super.configurablePositionCommandConfiguration == null) 
		{
			// The object is created only when none exists, so a preset object is kept; it must
			// then already be a FlipFlopConfiguration, because any other type fails the cast
			// below.
			super.configurablePositionCommandConfiguration = new FlipFlopConfiguration();
		}
		// make "shortcut" to return object for easier access
		this.flipFlopConfiguration = (FlipFlopConfiguration)super.configurablePositionCommandConfiguration;
		
		// let the super class validate first:
		super.validateConfiguration(configurationElement, nodeResolver, extensionConfiguration,
				parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, structureConfiguration);
		
		// if no configuration element was passed, the subclasses cannot validate anymore:
		if (configurationElement == null)
		{
			// With no element, nothing is read and no error is added here; anything reported comes
			// from the superclass.
			return;
		}

		// now validate the flip flop specific attributes:
		String parameterName = findAttributeInElementOrParentElements(configurationElement, ATTR_PARAMETER_NAME);
		// Missing and empty are treated alike; for example, parameterName="" gives the
		// noParameterNameAttribute error, and the initialValue check in the else branch is skipped
		// entirely.
		if ((parameterName == null) || (parameterName.equals("")))
		{
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("FlipFlopValidator.noParameterNameAttribute"), nodeResolver
							.resolveElement(configurationElement, ATTR_PARAMETER_NAME),
					ATTR_PARAMETER_NAME, true));
		}
		else
		{
			// The name is stored before the existence check, so it stays set even when the
			// parameter turns out to be unknown.
			flipFlopConfiguration.setParameterName(parameterName);
			
			// validate that the given parameter exists:
			Parameter parameter = parameterValidator.getParameter(parameterName);
			// An unknown name adds an error, but validation still goes on to the initial value.
			if (parameter == null)
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("FlipFlopValidator.parameterNotFound"), 
								parameterName),
						nodeResolver.resolveElement(configurationElement, ATTR_PARAMETER_NAME)));
			}

			String initialValueString = findAttributeInElementOrParentElements(configurationElement, ATTR_INITIAL_VALUE);
			if ((initialValueString == null) || (initialValueString.equals("")))
			{
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("FlipFlopValidator.noInitialValueAttribute"), nodeResolver
								.resolveElement(configurationElement, ATTR_INITIAL_VALUE),
						ATTR_INITIAL_VALUE, true));
			}
			else
			{
				try
				{
					// parseInt takes an optional sign and decimal digits only: "1" gives true and
					// "0" gives false; "2" or "-1" reach the range error; "true" or " 1" throw and
					// are reported below.
					int initialValue = Integer.parseInt(initialValueString);
					if ((initialValue == 0) || (initialValue == 1))
					{
						flipFlopConfiguration.setInitialFlipFlopValue(initialValue == 1);
					}
					else
					{
						invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
								InvalidConfigurationInfo.Severity.ERROR,
								Messages.getString("FlipFlopValidator.invalidValueAttribute"),
								nodeResolver.resolveElement(configurationElement, ATTR_INITIAL_VALUE)));
					}
				}
				catch (NumberFormatException e)
				{
					// The message is the same as for an out-of-range number, so a non-numeric
					// value and a value such as 5 produce identical reports.
					invalidConfigurationInfos.add(new InvalidConfigurationInfo(commandConfiguration.getParentInfo(), 
							InvalidConfigurationInfo.Severity.ERROR,
							Messages.getString("FlipFlopValidator.invalidValueAttribute"),
							nodeResolver.resolveElement(configurationElement, ATTR_INITIAL_VALUE)));
				}
			}
		}
	}
}
