/*
 * Declares one callback that validates a named parameter value from a DOM element, with a
 * stack-parameter flag and a parameter handler.
 */
package de.dorrevia.moms.configuration.validator.stack;

import de.dorrevia.moms.configuration.validator.stack.rest.IParameterHandler;

import org.w3c.dom.Element;

public interface IConfigurationParameterValidator {

	void validate(
		Element element,
		String value2sValidator,
		String paramName,
		boolean stackParam,
		
		IParameterHandler parameterHandler);

}
