/*
 * Checks the configuration element of a stack-parameter marking command. It first runs the
 * configurable-position base validation on a shared configuration object, then reads the parameter
 * name attribute. Only the stack name, stack run id or start time are accepted, and the stack name
 * and start time are rejected unless the command's encoding is string. Each failed check adds one
 * ERROR entry to the caller's collection and returns, so at most one of these errors is reported
 * per call, and the name is stored only when all checks pass.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.StackParameterConfiguration;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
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
 * Validates configuration elements of {@link StackParameterConfiguration}
 * instances.
 * 
 */
public class StackParameterValidator extends ConfigurablePositionCommandValidator {

	/**
	 * Name of the required attribute of the configuration element.
	 */
	public final static String ATTR_PARAMETER_NAME = "parameterName";

	/**
	 * Extracted configuration of the corresponding command.
	 */
	private StackParameterConfiguration stackParameterConfiguration = new StackParameterConfiguration();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateConfiguration(Element commandConfigurationElement, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {

		// replace the former null instance with a stack parameter instance.
		if (super.configurablePositionCommandConfiguration == null) {
			// Creating the instance here, before the base validator is called, makes the base
			// class fill the same object that this class later completes with the parameter name.
			super.configurablePositionCommandConfiguration = new StackParameterConfiguration();
		}
		// The cast requires the inherited field to hold a StackParameterConfiguration; after this
		// line both fields refer to one object.
		stackParameterConfiguration = (StackParameterConfiguration) super.configurablePositionCommandConfiguration;

		super.validateConfiguration(commandConfigurationElement, nodeResolver, extensionConfiguration,
				parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);

		// This check comes after the base call, so the base validator still runs when the element
		// is null.
		if (commandConfigurationElement == null) {
			/*
			 * No configuration element to validate.
			 */
			return;
		}

		String stackParameterName;

		// get the required parameter name
		stackParameterName = findAttributeInElementOrParentElements(commandConfigurationElement, ATTR_PARAMETER_NAME);
		// An empty attribute value is handled the same way as a missing one.
		if ((stackParameterName == null) || stackParameterName.equals("")) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("StackParameterValidator.noParameterNameAttribute"),
					nodeResolver.resolveElement(commandConfigurationElement, ATTR_PARAMETER_NAME),
					ATTR_PARAMETER_NAME, true));
			// Without this return, the equals calls below would throw on a null name.
			return;
		}

		// verify that the parameter name is a valid name
		if (!stackParameterName.equals(StackParameterConfiguration.STACK_NAME)
				&& !(stackParameterName.equals(StackParameterConfiguration.STACK_RUN_ID))
				&& !(stackParameterName.equals(StackParameterConfiguration.START_TIME))) {
			// Reached for any non-empty name other than the three known constants, for example
			// "jobId".
			invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							this.commandConfiguration.getParentInfo(),
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("StackParameterValidator.unknownParameterName"),
									stackParameterName),
							nodeResolver.resolveElement(commandConfigurationElement, ATTR_PARAMETER_NAME)));
			return;
		}

		// stack name and start time can only be written with string encoding
		if (!(this.commandConfiguration.getCommand()._getEncoding() == Command.Encoding.STRING)
				&& (stackParameterName.equals(StackParameterConfiguration.STACK_NAME) || stackParameterName
						.equals(StackParameterConfiguration.START_TIME))) {
			// The stack run id passes with any encoding; only the other two names need string
			// encoding.
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("StackParameterValidator.valueNotNumeric"),
							stackParameterName),
					nodeResolver.resolveElement(commandConfigurationElement, ATTR_PARAMETER_NAME)));
			return;
		}

		// Only reached when every check passed, so a rejected name is never stored.
		stackParameterConfiguration.setStackParameterName(stackParameterName);
	}

}
