package de.dorrevia.mtext.tonic.spell;

/**
 * SpellCheckerBuilder wraps compound rules and suggestion patterns in ^ and $, so for those rules
 * findFirst must match the whole word.
 */
public interface Pattern {
	/**
	 * Tries to find the pattern in the given string.
	 * @param data to be scanned
	 * @return <code>true</code>, when a pattern was found
	 */
	boolean findFirst(String data);
	
	/**
	 * Replaces the first occurrence of the matching pattern with the given replacement.
	 * @param data to be scanned
	 * @param replacement
	 * @return the modified string
	 */
	String replaceFirst(String data, String replacement);
}
