package de.dorrevia.mspell;

/**
 * The <code>MSpellBlacklistWord</code> is the basic interface representing
 * a word that can be detected by M/SPELL's blacklist.
 */
public interface MSpellBlacklistWord
{
	/**
	 * Returns the word from the blacklist.
	 * @return the word from the blacklist
	 */
	public String getWord();

	/**
	 * Returns the index of the word from the blacklist in the blacklist.
	 * @return the index of the word from the blacklist in the blacklist
	 */
	public int getSourceIndex();
}
