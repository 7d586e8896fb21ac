package de.dorrevia.mtext.tonic.spell.parser.mspell;

/**
 * Thrown when an XML file fails validation against its schema.
 */
class XMLDoesNotMatchSchema extends RuntimeException {

	/**
	 * Unchecked so it can pass through FileParser.parse. MSpellDictionaryParser catches it to add
	 * the file path.
	 */
	XMLDoesNotMatchSchema(Throwable cause) {
		super(cause);
	}
}
