package de.dorrevia.mspell;

/**
 * Flag indicating the status a word had during the check..
 *
 */
public enum MSpellBlacklistStatus
{
	/**
	 * A word's case must be enforced, or the word is blacklisted.
	 */
	ENFORCE_CASE, BLACKLISTED;
}
