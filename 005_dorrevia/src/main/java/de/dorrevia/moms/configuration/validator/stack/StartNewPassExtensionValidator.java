/*
 * Registers a stack extension that checks nothing in its configuration, asks to be called only for
 * event 0 and reports that it runs in a new pass.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.extension.api.stack.AbstractStackExtensionConfigurationValidator;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.ParameterValidator;
import de.dorrevia.moms.configuration.validator.PrintingParameterValidator;

import java.util.Collection;

import org.w3c.dom.Element;

public class StartNewPassExtensionValidator extends AbstractStackExtensionConfigurationValidator {

	/**
	 * Accepts any element, including null, and adds no errors or registrations.
	 */
	public void validateConfiguration(Element element, NodeResolver nodeResolver,
			ExtensionConfiguration extensionConfiguration, ParameterValidator parameterValidator, PrintingParameterValidator printingParameterValidator,
			Collection<InvalidConfigurationInfo> errorInformations, Stack stack, Configuration configuration) {
	}

	@Override
	public int[] getEventsToCall() {
		// A fresh array is built on each call, so a caller that changes it cannot affect later
		// calls.
		return new int[] {0};
	}
	
	public boolean executeInNewPass() {
		return true;
	}
}
