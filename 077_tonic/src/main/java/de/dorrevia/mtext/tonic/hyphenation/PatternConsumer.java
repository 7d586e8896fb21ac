package de.dorrevia.mtext.tonic.hyphenation;

/**
 * Receives the entries of a hyphenation dictionary one at a time while the parser reads it. Each
 * implementation decides where the entries are stored.
 */
public interface PatternConsumer {

	/**
	 * Add a character class.
	 * 
	 * A character class defines characters that are considered equivalent for
	 * the purpose of hyphenation (e.g. "aA").
	 * 
	 * @param chargroup
	 *            character group
	 */
	void addClass(String chargroup);

	/**
	 * Add a hyphenation exception.
	 * 
	 * An exception replaces the result obtained by the algorithm for the
	 * given word.
	 * 
	 * @param word
	 *            word
	 * @param hyphenatedword
	 *            hyphenated word
	 */
	void addException(String word, String hyphenatedword);

	/**
	 * Add a hyphenation pattern.
	 * 
	 * @param pattern
	 *            pattern
	 * @param values
	 *            values concerning the pattern
	 */
	void addPattern(String pattern, String values);

	/**
	 * Sets minimums.
	 * 
	 * @param before
	 *            before
	 * @param after
	 *            after
	 */
	void setHyphenMin(Integer before, Integer after);

}
