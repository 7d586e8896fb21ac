/*
 * Immutable outcome of a hyphenation attempt: the text before and after the break, and whether a
 * hyphen must be inserted. NO_HYPHENATION carries null parts.
 */
package de.dorrevia.mtext.tonic.resource.hyphenation;

public class HyphenationResult {
	public static final HyphenationResult NO_HYPHENATION = new HyphenationResult(null, null, false);
	
	private final String mPreBreak;
	private final String mPostBreak;
	private final boolean mHyphenNeeded;
	
	public HyphenationResult(String pre, String post, boolean hyphenNeeded) {
		mPreBreak = pre;
		mPostBreak = post;
		mHyphenNeeded = hyphenNeeded;
	}

	@Override
	public String toString() {
		return "HyphenationResult [preBreak="
				+ mPreBreak + ", postBreak=" + mPostBreak
				+ ", isValidHyphenation=" + isValidHyphenation() + "]";
	}

	public String getPreBreak() {
		return mPreBreak;
	}

	public String getPostBreak() {
		return mPostBreak;
	}
	
	public boolean isValidHyphenation() {
		// Validity depends only on the first part; NO_HYPHENATION is the case that holds null
		// here.
		return mPreBreak != null;
	}

	public boolean isHyphenNeeded() {
		return mHyphenNeeded;
	}
}
