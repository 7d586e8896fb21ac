package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.SearchOptions;

/**
 * Options for the search/replace dialog.
 */
public class SearchDialogOptions implements Cloneable {
	private boolean mWholeWords;
	private boolean mCaseSensitive;
	private boolean mSearchFromCursor;
	private boolean mBackwards;
	private boolean mReplaceAll;
	/**
	 * A search without a match shows a confirmation dialog unless this flag is cleared; it
	 * defaults to true.
	 */
	private boolean mShowConfirmation = true;
	/**
	 * mFontStyle holds the wanted style bits, and mFontStyleMask selects which of those bits are
	 * compared.
	 */
	private int mFontStyle;
	private int mFontStyleMask;

/**
 * Returns true if only whole word search is desired.
 */
	public boolean isWholeWords() {
		return mWholeWords;
	}

/**
 * Informs whether the search shall be performed in a case sensitive way.
 */
	public boolean isCaseSensitive() {
		return mCaseSensitive;
	}

	public boolean isBackwardSearch() {
		return mBackwards;
	}

	public boolean isSearchFromCursor() {
		return mSearchFromCursor;
	}

/**
 * Sets a flag indicating whether the search shall be performed from the cursor position on.
 */
	public void setSearchFromCursor(boolean value) {
		mSearchFromCursor = value;
	}

	public boolean isReplaceAll() {
		return mReplaceAll;
	}
	
	void setReplaceAll(boolean value) {
		mReplaceAll = value;
	}

/**
 * Informs whether a confirmation dialog shall be shown in case of a search without match.
 */
	public boolean isShowConfirmation() {
		return mShowConfirmation;
	}

/**
 * Sets whether a confirmation dialog shall be shown in case of a search without match.
 */
	public void setShowConfirmation(boolean showConfirmation) {
		this.mShowConfirmation = showConfirmation;
	}

	void setBackwardSearch(boolean value) {
		mBackwards = value;
	}

	void setCaseSensitive(boolean value) {
		mCaseSensitive = value;
	}

	void setWholeWords(boolean value) {
		mWholeWords = value;
	}

	/**
	 * Object.clone copies every field, and all fields are primitives, so the copy shares no state
	 * with this object.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException cnse) {

			return null;
		}
	}

	public boolean equals(Object obj) {

		if (obj instanceof SearchDialogOptions) {
			SearchDialogOptions objOptions = (SearchDialogOptions) obj;
			// Equality covers all eight fields, including the confirmation flag and both font
			// style values.
			if (objOptions.isBackwardSearch() == mBackwards && objOptions.isCaseSensitive() == mCaseSensitive
					&& objOptions.isReplaceAll() == mReplaceAll && objOptions.isSearchFromCursor() == mSearchFromCursor
					&& objOptions.isWholeWords() == mWholeWords && objOptions.getFontStyle() == mFontStyle
					&& objOptions.getFontStyleMask() == mFontStyleMask
					&& objOptions.isShowConfirmation() == mShowConfirmation)
				return true;
			else
				return false;
		} else
			return false;
	}

	public int hashCode() {
		int flags = (mWholeWords ? 1 : 0) | (mCaseSensitive ? 2 : 0) | (mSearchFromCursor ? 4 : 0) | (mBackwards ? 8 : 0)
				| (mReplaceAll ? 16 : 0) | (mShowConfirmation ? 32 : 0);
		return (flags * 31 + mFontStyle) * 31 + mFontStyleMask;
	}

/**
 * Creates a SearchOptions object from this.
 */
	public SearchOptions createSearchOptions(int docStart, int docEnd, int docCursor) {
		SearchOptions searchOptions = new SearchOptions();
		// A backward search starts one before the cursor or the document end and stops at docStart
		// - 1. For example, with docStart 0, docEnd 50 and cursor 20, a backward search gives
		// start 19 and end -1, and a forward search gives start 20 and end 50.
		if (isSearchFromCursor()) {
			if (isBackwardSearch()) {
				searchOptions.setStart(docCursor - 1);
				searchOptions.setEnd(docStart - 1);
			} else {
				searchOptions.setStart(docCursor);
				searchOptions.setEnd(docEnd);
			}
		} else {
			if (isBackwardSearch()) {
				searchOptions.setStart(docEnd - 1);
				searchOptions.setEnd(docStart - 1);
			} else {
				searchOptions.setStart(docStart);
				searchOptions.setEnd(docEnd);
			}
		}
		// Only the matching criteria are copied; replace-all and the confirmation flag stay with
		// this object.
		searchOptions.setCaseSensitive(isCaseSensitive());
		searchOptions.setWholeWordOnly(isWholeWords());
		searchOptions.setFontStyle(getFontStyle());
		searchOptions.setFontStyleMask(getFontStyleMask());
		return searchOptions;
	}

/**
 * Returns a bit field providing a font style to search for.
 */
	public int getFontStyle() {
		return mFontStyle;
	}

/**
 * Sets a bit field providing a font style to search for.
 */
	public void setFontStyle(int fontStyle) {
		this.mFontStyle = fontStyle;
	}

/**
 * Returns the mask of the bits checked for font style matching.
 */
	public int getFontStyleMask() {
		return mFontStyleMask;
	}

/**
 * Sets the mask of the bits checked for font style matching.
 */
	public void setFontStyleMask(int fontStyleMask) {
		this.mFontStyleMask = fontStyleMask;
	}
}
