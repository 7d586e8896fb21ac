package de.dorrevia.mtext.workbench.afpviewer.afp.search;

import java.util.Objects;

/**
 * Compares the last appended characters with the whole pattern. The algorithm is not able to detect any 'contains'
 * match!
 */
final class RabinKarpSearch {
	private final RollingWindow mPatternWindow;
	private final RollingWindow mTextWindow;
	/**
	 * Until the pattern length is reached the text window still holds its initial zero chars, so
	 * matches() reports false.
	 */
	private int mNumRollsToInitialize;

	public RabinKarpSearch(String pattern) {
		mPatternWindow = new RollingWindow(pattern.toCharArray());
		mTextWindow = new RollingWindow(pattern.length());
		mNumRollsToInitialize = pattern.length();
	}

	public void appendText(char c) {
		mTextWindow.roll(c);

		// Only check for matches once the text window is filled completely.
		if (mNumRollsToInitialize > 0)
			mNumRollsToInitialize--;
	}

	/** Indicates if the last appended chars are matching the pattern. */
	public boolean matches() {
		if (mNumRollsToInitialize > 0)
			return false;

		// Compares hashes first, then chars in order, so a hash collision cannot cause a false
		// match.
		return Objects.equals(mPatternWindow, mTextWindow);
	}
}
