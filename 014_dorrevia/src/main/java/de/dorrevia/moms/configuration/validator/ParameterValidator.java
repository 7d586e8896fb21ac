/*
 * Extends persistent-parameter validation with lookup of Parameter definitions by name and a value
 * check that can also verify status. It also gives access to the related stack-run and
 * collect-file validators. ParameterValueValidationResult reports the outcome of each check.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.PersistentParameter;

public interface ParameterValidator extends PersistentParameterValidator {
	enum ParameterValueValidationResult {
		VALIDATION_OK,
		VALUE_TO_LONG,
		DATE_VALIDATION_NOT_POSSIBLE,
		TYPE_UNKNOWN,
		INVALID_VALUE,
		INVALID_STATUS,
		STATUS_VALUE_NOT_ALLOWED
	}
	
	Parameter getParameter(String parameterName);
	
	@Override
	ParameterValueValidationResult checkParameterValue(PersistentParameter persistentParameter, String value);

	/**
	 * Variant of the value check; the flag controls whether the status is checked as well.
	 */
	ParameterValueValidationResult checkParameterValue(PersistentParameter persistentParameter, String value, boolean checkStatus);

	StackRunParameterValidator getStackRunParameterValidator();

	CollectFileParameterValidator getCollectFileParameterValidator();
}
