package de.dorrevia.mtext.tonic.resource.hyphenation;

/**
 * Hyphenation result consisting of pre- and post-break strings
 */
public class HyphenationResult
{
    /**
     * Shared result for "no break". Its parts are null, so callers must check isValidHyphenation
     * before using them.
     */
    public static final HyphenationResult NO_HYPHENATION = new HyphenationResult(null, null, false);
    
    private final String mPreBreak;
    private final String mPostBreak;
    private final boolean mHyphenNeeded;

    /**
     * Creates an object to hold a hyphenated word.
     * 
     * @param pre the string before the break.
     * @param post the string after the break.
     * @param hyphenNeeded whether a "hyphen" needs to be printed at the break.
     */
    public HyphenationResult(String pre, String post, boolean hyphenNeeded)
    {
        mPreBreak = pre;
        mPostBreak = post;
        mHyphenNeeded = hyphenNeeded;
    }

    public String toString()
	{
		return "HyphenationResult [preBreak=" + mPreBreak + ", postBreak=" + mPostBreak + ", isValidHyphenation=" + isValidHyphenation() + "]";
	}

	public String getPreBreak()
    {
        return mPreBreak;
    }

    public String getPostBreak()
    {
        return mPostBreak;
    }

    /**
     * Validity depends only on the first part being non-null.
     */
    public boolean isValidHyphenation()
    {
        return (mPreBreak != null);
    }

    public boolean isHyphenNeeded()
    {
        return mHyphenNeeded;
    }
}
