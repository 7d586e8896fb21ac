/*
 * Declares a value check for a persistent parameter that returns a ParameterValueValidationResult,
 * lookup of persistent parameters by name, and the DateParser in use; extends Serializable.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.DateParser;
import de.dorrevia.moms.configuration.model.PersistentParameter;

import java.io.Serializable;

public interface PersistentParameterValidator extends Serializable {
	ParameterValidator.ParameterValueValidationResult checkParameterValue(
			PersistentParameter persistentParameter, String value);

	PersistentParameter getPersistentParameter(String parameterName);

	DateParser getDateParser();
}
