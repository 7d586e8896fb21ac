/*
 * A contract for validating one marking command's extension, given a location label and page
 * direction.
 */
package de.dorrevia.moms.configuration.validator.stack.marking;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;

public interface CommandExtensionValidatorManager
{
	public void validateCommandExtension(Command command, String parentInfo, Command.PageDirection pageDirection);
}
