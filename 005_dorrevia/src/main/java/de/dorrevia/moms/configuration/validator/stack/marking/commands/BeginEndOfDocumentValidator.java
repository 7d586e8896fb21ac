/*
 * Validates a begin- or end-of-document command by running the invert validator, then the
 * configurable-position validator.
 */
package de.dorrevia.moms.configuration.validator.stack.marking.commands;

public class BeginEndOfDocumentValidator extends CombinedCommandExtensionValidator {
	public BeginEndOfDocumentValidator() {
		addCommandExtensionValidator(new InvertValidator());
		addCommandExtensionValidator(new ConfigurablePositionCommandValidator());
	}
}
