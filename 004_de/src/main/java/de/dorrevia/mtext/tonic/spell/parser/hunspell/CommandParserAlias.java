package de.dorrevia.mtext.tonic.spell.parser.hunspell;

/**
 * Command parser that is created at runtime and maps to another command.
 */
class CommandParserAlias implements CommandParser {

	private final String mName;
	private final CommandParser mParser;

	CommandParserAlias(String name, CommandParser parser) {

		mName = name;
		mParser = parser;
	}

	@Override
	public String getName() {

		return mName;
	}

	/**
	 * Delegates to the target parser, so both names share its state, such as the first-line
	 * handling.
	 */
	@Override
	public void parseCommand(String... parts) {

		mParser.parseCommand(parts);
	}
}
