package de.dorrevia.moms.configuration.extension.stack.marking;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;

/**
 * Einfache Strategie zum Befüllen einer Markierung über ein Command.
 * 
 */
public interface CommandValueGenerator {

	/**
	 * Generiert einen Wert für eine Markierung.
	 * 
	 * @param command
	 * @param graphicContent
	 * @return
	 */
	public CommandValue generateValue(Command command, byte[] graphicContent) throws CommandValueGeneratorException;
	
}
