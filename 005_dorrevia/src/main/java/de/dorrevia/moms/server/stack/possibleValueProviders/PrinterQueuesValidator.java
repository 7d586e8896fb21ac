/*
 * Accepts only the parameter type id "Character" for the printer queues value provider and gives
 * it a localized name through Messages.
 */
package de.dorrevia.moms.server.stack.possibleValueProviders;

import de.dorrevia.moms.configuration.util.passedRuntimeParameters.PossibleValueProviderValidatorIf;
import de.dorrevia.moms.configuration.validator.Messages;

/**
 * Validator for the printer queues possible value provider
 */
public class PrinterQueuesValidator implements PossibleValueProviderValidatorIf {
	public static final String NAME_KEY = "PassedParameterUtil.valueProvider.printerQueues";

	@Override
	public boolean isTypeValid(String parameterTypeId) {
		// The constant-first equals returns false for a null id rather than throwing.
		return "Character".equals(parameterTypeId);
	}

	@Override
	public String getName() {
		return Messages.getString(NAME_KEY);
	}
}
