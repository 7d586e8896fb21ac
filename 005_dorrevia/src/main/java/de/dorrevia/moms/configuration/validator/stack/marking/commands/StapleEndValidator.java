package de.dorrevia.moms.configuration.validator.stack.marking.commands;

import de.dorrevia.moms.configuration.extension.stack.marking.commands.StapleEndConfiguration;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Validates configuration elements of {@link StapleEndConfiguration} instances.
 */
public class StapleEndValidator extends InvertValidator {

	/**
	 * Name of the optional attribute of the configuration element.
	 */
	public final static String ATTR_STAPLE_END_MARKING_POSITION = "stapleEndMarkingPosition";

	/**
	 * Extracted configuration of the corresponding command.
	 */
	private StapleEndConfiguration stapleEndConfiguration;

	public StapleEndValidator() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validateConfiguration(Element commandConfigurationElement, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator,
			PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> invalidConfigurationInfos, Stack stack, Configuration configuration) {

		// replace the former null instance with a staple end command instance.
		if (super.invertConfiguration == null) {
			// Must run before the super call so both levels share one instance; if the field
			// already holds another configuration type, the cast below throws ClassCastException.
			super.invertConfiguration = new StapleEndConfiguration();
		}
		stapleEndConfiguration = (StapleEndConfiguration) super.invertConfiguration;

		// The inherited validation runs even when the element is null, because the null check
		// follows it.
		super.validateConfiguration(commandConfigurationElement, nodeResolver, extensionConfiguration,
				parameterValidator, printingParameterValidator, invalidConfigurationInfos, stack, configuration);
		if (commandConfigurationElement == null) {
			/*
			 * No configuration element to validate.
			 */
			return;
		}

		String stapleEndMarkingPositionStr;

		// get the marking position
		stapleEndMarkingPositionStr = findAttributeInElementOrParentElements(commandConfigurationElement,
				ATTR_STAPLE_END_MARKING_POSITION);
		// A missing or empty attribute is not an error, and the marking position stays as it was.
		if ((stapleEndMarkingPositionStr == null) || stapleEndMarkingPositionStr.equals("")) {
			// skip missing attribute, because it is optional
			return;
		}

		// verify that the marking position is a valid value and set value
		try {
			StapleEndConfiguration.StapleEndMarkingPosition stapleEndMarkingPosition;
			// If the lookup or the setter throws IllegalArgumentException, the error is recorded
			// and the position is not changed. Other exceptions are not caught.
			stapleEndMarkingPosition = StapleEndConfiguration.stapleEndMarkingPositions
					.getT(stapleEndMarkingPositionStr);
			stapleEndConfiguration.setStapleEndMarkingPosition(stapleEndMarkingPosition);
		} catch (IllegalArgumentException e) {
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(this.commandConfiguration.getParentInfo(),
					InvalidConfigurationInfo.Severity.ERROR,
					Messages.getString("StapleEndValidator.invalidPositionAttribute"),
					nodeResolver.resolveElement(commandConfigurationElement, ATTR_STAPLE_END_MARKING_POSITION)));
		}
	}

}
