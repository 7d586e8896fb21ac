/*
 * Describes a replacement applied to one suggestion of an analysis. Once marked performed, it
 * drops that suggestion and moves the highlight ranges of the others to match the changed text
 * length.
 */
package de.dorrevia.mtext.tonic.editor.speech;

public class ReplaceParameter {

	private final TextAnalysis mAnalysis;
	private final Suggestion mSuggestion;
	private final String mReplacement;
	private boolean mPerformed = false;


	public ReplaceParameter(TextAnalysis analysis, Suggestion suggestion, String replacement) {
		mAnalysis = analysis;
		mSuggestion = suggestion;
		mReplacement = replacement;
	}


	public TextAnalysis getAnalysis() {
		return mAnalysis;
	}

	public Suggestion getSuggestion() {
		return mSuggestion;
	}

	public String getReplacement() {
		return mReplacement;
	}

	/**
	 * Only true triggers the cleanup, so calling it twice with true would repeat the removal and
	 * the offset shift.
	 */
	public void setPerformed(boolean performed) {
		mPerformed = performed;
		if (performed)
			removeSuggestion();
	}

	public boolean isPerformed() {
		return mPerformed;
	}

	private void removeSuggestion() {
		mAnalysis.getSuggestions().remove(mSuggestion);

		// Positive when the replacement is longer than the highlighted text. If the lengths are
		// equal, no other range needs to move.
		int lengthDiff = mReplacement.length() - mSuggestion.getHighlightLength();
		if (lengthDiff == 0)
			return;

		int start = mSuggestion.getHighlightPosition();
		int end = start + mSuggestion.getHighlightLength();
		mAnalysis.getSuggestions().forEach((suggestion) -> updateSuggestion(suggestion, start, end, lengthDiff));
	}

	/**
	 * Suggestions starting after the replaced range's start are shifted; earlier ones that reach
	 * the end are stretched or shrunk. Example: replacing length 5 at 10 with "ab" gives diff -3,
	 * so a suggestion at 20 moves to 17, and one at 8 of length 10 shrinks to 7.
	 */
	private void updateSuggestion(Suggestion suggestion, int start, int end, int diff) {
		int position = suggestion.getHighlightPosition();
		int length = suggestion.getHighlightLength();
		if (suggestion.getHighlightPosition() > start)
			position += diff;
		else if (suggestion.getHighlightPosition() + suggestion.getHighlightLength() >= end)
			length += diff;
		suggestion.update(position, length);
	}
}
