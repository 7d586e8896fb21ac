package de.dorrevia.mtext.tonic.spell.parser.hunspell;

/**
 * Hunspell command that is ignored.
 */
class CommandParserIgnoreCommand implements CommandParser {

	/**
	 * Accepts a known keyword, so that its lines are consumed without effect.
	 */
	private final String mName;

	CommandParserIgnoreCommand(String name) {

		mName = name;
	}

	@Override
	public String getName() {

		return mName;
	}

	/**
	 * Processes a command. The parameters are ignored.
	 * 
	 * @param parts
	 *            The command parts.
	 */
	@Override
	public void parseCommand(String... parts) {

		// nothing to do
	}
}
