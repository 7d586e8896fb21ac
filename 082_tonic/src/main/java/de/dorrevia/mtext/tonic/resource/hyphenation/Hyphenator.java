package de.dorrevia.mtext.tonic.resource.hyphenation;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

/**
 * Breaks are character indices into the word, and maxBreakIndex is an inclusive upper limit on
 * them. When preferred break indices are given, they take precedence over the language and are
 * read in ascending order. A result whose first part is null means that no break was possible.
 * HyphenationManager is an implementation that caches language trees.
 */
public interface Hyphenator
{
	/**
	 * Checks whether the given word is hyphable, using the given language for validation 
	 * and using the given max break index to check for hyphation positions of the word.
	 * <p>
	 * If the given indicies parameter is not empty, the max break index is the upper limit,
	 * and the first preffered break index must be less or equal to it for returning true.
	 * Otherwise the method returns false.
	 * <p>
	 * If the indicies parameter is empty, the word is checked for an upper limit of
	 * word.charAt(maxBreakIndex).
	 * 
	 * @param language the language to use for validation, can be null.
	 * @param wordForHyphenation the word to check.
	 * @param maxBreakIndex the upper limit for breaking the word.
	 * @param preferedBreakIndicies a list of preffered break indicies.
	 * @return true when word is hyphable, false otherwise.
	 */
	boolean isHyphenable(Language language, String wordForHyphenation, int maxBreakIndex, CharIndices preferedBreakIndicies);

	/**
	 * Hyphenates the given word, using the given language for validation 
	 * and using the given max break index to find the hyphenation position of the word.
	 * <p>
	 * If the given indicies parameter is not empty, the method uses the largest index this 
	 * parameter provides that is smaller or equal to the max break index.
	 * If there are no indicies at or below the max break index, there is no hyphenation.
	 * <p>
	 * If no break indicies are given, the word is checked for an upper limit of
	 * word.charAt(maxBreakIndex).
	 * 
	 * If no hyphenation can be done, the prebreak part of the result is null.
	 * 
	 * @param language the language to use for validation, can be null.
	 * @param wordForHyphenation the word to hyphenate.
	 * @param maxBreakIndex the upper limit for breaking the word.
	 * @param preferedBreakIndicies a list of preffered break indicies.
	 * @return an HyphenationResult with the split word.
	 */
	HyphenationResult hyphenate(Language language, String wordForHyphenation, int maxBreakIndex, CharIndices preferedBreakIndicies);

}
