package de.dorrevia.mspell;

import java.util.List;

/**
 * Result of a check with regard to a blacklisted word.
 *
 */
public interface MSpellBlacklistResult
{
	/**
	 * Tells whether the words are blacklisted or only need case enforcement.
	 */
	MSpellBlacklistStatus getStatus();

	List<MSpellBlacklistWord> getWords();

	public List<String> getSuggestions();

}
