/*
 * Splits a text into words at whitespace and presents those words as the elements of a diff
 * string. Views share the word list and keep absolute begin and end positions, so substring is
 * cheap and its offsets count from the view's start. Equality and hashing cover only the words
 * inside the view.
 */
package de.dorrevia.mtext.util.diff.string;

import de.dorrevia.mtext.util.diff.core.IDiffString;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Special <code>IDiffString</code> which models words as elements of the underlying string.
 * 
 *
 */
public class WordString implements IDiffString<String>
{

	private final List<String> mWords;
	private final int mBeginIndex;
	private final int mEndIndex;

	public WordString(String str)
	{
		// Runs of whitespace count as one separator; leading whitespace yields an empty first
		// word, so " a b" gives ["", "a", "b"], while trailing whitespace adds nothing.
		this(Arrays.asList(str.split("\\s+")));
	}

	private WordString(List<String> words)
	{
		mWords = words;
		mBeginIndex = 0;
		mEndIndex = mWords.size();
	}

	private WordString(List<String> words, int beginIndex, int endIndex)
	{
		mWords = words;
		mBeginIndex = beginIndex;
		mEndIndex = endIndex;
	}

	@Override
	public int length()
	{
		return mEndIndex - mBeginIndex;
	}

	@Override
	public String elementAt(int i, String oldElement)
	{
		// oldElement is ignored because the stored word is returned.
		return mWords.get(mBeginIndex + i);
	}

	@Override
	public WordString substring(int beginIndex, int endIndex)
	{
		// Shifted by mBeginIndex: a view over [1, 4) asked for substring(0, 2) covers words [1,
		// 3).
		return new WordString(mWords, mBeginIndex + beginIndex, mBeginIndex + endIndex);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		// Words are joined with single spaces, so "a  b\tc" prints as "a b c".
		if (mBeginIndex < mEndIndex) {
			sb.append(mWords.get(mBeginIndex));
		}

		for (int i = mBeginIndex + 1; i < mEndIndex; i++) {
			sb.append(" ");
			sb.append(mWords.get(i));
		}

		return sb.toString();
	}

	@Override
	public int getBeginIndex()
	{
		return mBeginIndex;
	}

	@Override
	public int getEndIndex()
	{
		return mEndIndex;
	}

	@Override
	public int hashCode()
	{
		int prime = 31;
		int hash = 1;

		int length = length();
		String element = null;

		for (int i = 0; i < length; i++) {
			element = elementAt(i, element);
			hash = hash * prime + Objects.hashCode(element);
		}

		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof WordString)) {
			return false;
		}

		WordString objAsWordString = (WordString)obj;

		int length = length();

		if (length != objAsWordString.length()) {
			return false;
		}

		String elementA = null;
		String elementB = null;

		for (int i = 0; i < length; i++) {
			elementA = elementAt(i, elementA);
			elementB = objAsWordString.elementAt(i, elementB);

			// Words are compared by content.
			if (!elementA.equals(elementB)) {
				return false;
			}
		}

		return true;
	}

}
