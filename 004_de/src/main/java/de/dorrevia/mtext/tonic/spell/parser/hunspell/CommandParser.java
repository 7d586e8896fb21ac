/*
 * Handles one named affix-file command, given the line split into parts.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

interface CommandParser {
	public String getName();

	public void parseCommand(String... parts) throws HunspellParseException;
}
