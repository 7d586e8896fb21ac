package de.dorrevia.mtext.editor.ui;

/**
 * The data that describes a suggestion for a certain suggestion location.
 * 
 */
public class SuggestionData
{
	/**
	 * The fields are package-visible with no setters, so classes in this package can change them
	 * directly.
	 */
	int mStartFrom;
	int mLength;
	String mSuggestion;

	/**
	 * Create a new suggestion data object for a certain text position.
	 * 
	 * @param startFrom
	 *            The start offset of this suggestion (where to start to replace).
	 * @param length
	 *            The length of the text that is replaced by the suggestion.
	 * @param suggestion
	 *            The new text for replacing the misspelled word at the given position.
	 */
	public SuggestionData(int startFrom, int length, String suggestion)
	{
		// Values are not checked. For example, startFrom 10 and length 4 covers offsets 10 to 13.
		mStartFrom = startFrom;
		mLength = length;
		mSuggestion = suggestion;
	}

	/**
	 * Get the start of the word that is replaced by the suggestion.
	 * 
	 * @return The start position of the text that is replaced by the suggestion.
	 */
	public int getStartFrom()
	{
		return mStartFrom;
	}

	/**
	 * Get the length of the word that is replaced by the suggestion.
	 * 
	 * @return the length of the text that is replaced by the suggestion.
	 */
	public int getLength()
	{
		return mLength;
	}

	/**
	 * Get the new word that replaces the misspelled word.
	 * 
	 * @return The new text for replacing the misspelled word at the given position.
	 */
	public String getSuggestion()
	{
		return mSuggestion;
	}
}
