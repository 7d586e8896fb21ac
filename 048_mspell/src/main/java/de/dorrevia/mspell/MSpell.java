package de.dorrevia.mspell;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>MSpell</code> interface provides spell checking, hyphenation and
 * blacklist checks for one dictionary.
 */
public interface MSpell
{
	/**
	 * Checks if the given word is valid on the cases specified by the
	 * <code>caseSensitive</code> parameter.
	 *
	 * @param word the word to check
	 * @param caseSensitive if <code>true</code> then the case of the word is checked also
	 * @return a value indicating the result of the check
	 * @throws MSpellException if an exception occurs
	 */
	public MSpellResult checkWord(String word,boolean caseSensitive) throws MSpellException;

	/**
	 * Returns the <code>BitSet</code> for the hyphenation of the given word.
	 * Only the <code>BitSet</code>'s bits for the valid positions are set;
	 * a set bit indicates that hyphenation is allowed before the character with that index.
	 *
	 * @param word the word to hyphenize
	 *
	 * @return the <code>BitSet</code> with the valid hyphenation positions
	 *
	 * @throws MSpellException if an exception occurs during the hyphenation
	 */
	BitSet getHyphenationMarks(String word) throws MSpellException;

	/**
	 * Returns a list with all words that have a relatively low Levenshtein-distance for the fragment.
	 *
	 * @param fragment the fragment for which suggestions will be computed
	 * @param caseSensitive if <code>true</code> then the case of the word is used also for determining the suggestions
	 *
	 * @return a list with all words that have a relatively low Levenshtein-distance for the fragment
	 *
	 * @throws MSpellException if any other exception occurs
	 */
	public List<String> getSuggestions(String fragment, boolean caseSensitive) throws MSpellException;

	/**
	 * Checks if the given fragment is an abbreviation.
	 *
	 * @param fragment the fragment to check
	 *
	 * @return <code>true</code> if the given fragment is an abbreviation
	 *
	 * @throws MSpellException if an exception occurs
	 */
	public boolean isAbbreviation(String fragment) throws MSpellException;

	/**
	 * Returns the name of the locale the dictionary represented by this M/SS is for.
	 *
	 * @return the name of the locale the dictionary represented by this M/SS is for
	 * @throws MSpellException if an exception occurs
	 */
	public String getDictionaryLocaleName() throws MSpellException;

	/**
	 * Checks if the blacklist is empty which is helpful for decreasing the execution time
	 * if no there is no blacklist and no call to the M/SS ist really necessary
	 *
	 * @return <code>true</code> if the blacklist is empty
	 *
	 * @throws MSpellException if an exception occurs
	 */
	public boolean isBlacklistEmpty() throws MSpellException;

	/**
	 * Checks the given text for blacklisted words.
	 *
	 * @param text the text to check
	 * @param enforceCase if case sensitive check should be performed
	 * @return the results of the blacklist-check
	 *
	 * @throws MSpellException if an exception occurs
	 */
	public List<MSpellBlacklistResult> checkForBlacklistedWords(String text, boolean enforceCase) throws MSpellException;

	/**
	 * Returns an <code>Iterator</code> over all words in the dictionary.
	 *
	 * @return an <code>Iterator</code> over all words in the dictionary
	 */
	public Iterator<String> getAllWords();
}
