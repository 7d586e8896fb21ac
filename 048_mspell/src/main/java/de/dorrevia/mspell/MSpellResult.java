package de.dorrevia.mspell;

/**
 * Enumeration-based result of the check for a valid word.
 *
 */
public enum MSpellResult
{
	/**
	 * The word was not found in the vocabulary.
	 */
	NOT_FOUND,
	/**
	 * The word was found in the vocabulary
	 * and the case was not checked or matched.
	 */
	CORRECT,
	/**
	 * The word was found in the vocabulary
	 * but the case does not match.
	 */
	WRONG_CASE;
}
