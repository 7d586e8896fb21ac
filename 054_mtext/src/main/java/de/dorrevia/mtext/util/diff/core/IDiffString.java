package de.dorrevia.mtext.util.diff.core;

/**
 * Represents a string that can be diffed.
 *
 * The definition of the smallest parts to be compared (the elements) is left to implementors. E.g. bytes, chars, words / paragraphs
 * could be used.
 *
 */
public interface IDiffString<E> {

	/**
	 * @return number of elements in string for comparison
	 */
	int length();

	/**
	 * @param pos position of element of string
	 * @param reuse optional previous element value that may be reused
	 * @return element at given index, behaviour undefined for invalid index
	 */
	E elementAt(int pos, E reuse);

	/**
	 * Returns specified substring. Both parameters use element positions. In normal case both positions have to
	 * correspond to an element boundary.
	 *
	 * @param begin start index, inclusive
	 * @param end end index, exclusive
	 * @return the substring
	 */
	IDiffString<E> substring(int begin, int end);

	/**
	 * @return left boundary of this view to wrapped string (inclusive)
	 */
	int getBeginIndex();

	/**
	 * @return end of element position (exclusive) of this view to wrapped string
	 */
	int getEndIndex();
}
