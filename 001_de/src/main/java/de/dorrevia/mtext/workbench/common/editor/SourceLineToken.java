package de.dorrevia.mtext.workbench.common.editor;

/**
 * A typed span of a source line. The base class offers no content assist data and no successor;
 * subclasses override these.
 */
public class SourceLineToken
{
    private final MTextSourceToken mType;
    private final int mStartPosition;
    private final int mLength;
    private final boolean mCorrect;
    /**
     * The only mutable field, so a token's delimiter can be changed after construction.
     */
    private String mNextDelimiter;

    public SourceLineToken(MTextSourceToken type, int startPosition, int length, boolean correct, String nextDelimiter)
    {
        mType = type;
        mStartPosition = startPosition;
        mLength = length;
        mCorrect = correct;
        mNextDelimiter = nextDelimiter;
    }

    /**
     * @return type
     */
    public MTextSourceToken getType()
    {
        return mType;
    }

    /**
     * @return start
     */
    public int getStartPosition()
    {
        return mStartPosition;
    }

    /**
     * @return length
     */
    public int getLength()
    {
        return mLength;
    }

    /**
     * @return is correct
     */
    public boolean isCorrect()
    {
        return mCorrect;
    }

    /**
     * @return nextDelimiter
     */
    public String getNextDelimiter()
    {
        return mNextDelimiter;
    }

    /**
     * @param nextDelimiter new nextDelimiter
     */
    public void setNextDelimiter(String nextDelimiter)
    {
        mNextDelimiter = nextDelimiter;
    }

    /**
     * Returns the list of keywords to be displayed as content assist.
     */
    public String[] getKeywords()
    {
        // Returns null, not an empty array, so callers must check for null.
        return null;
    }

    /**
     * Returns the list of keyword descriptions to be displayed as content
     * assist.
     * <p>
     * Each entry in the list corresponds to the entry in the list of keywords
     * returned by {@link #getKeywords()}.
     */
    public String[] getKeywordHints()
    {
        return null;
    }

    /**
     * Returns the list of delimiters for the keywords to be displayed as
     * content assist.
     */
    public String[] getKeywordDelimiters()
    {
        return null;
    }

    /**
     * @return next token or {@code null} if this is the last one
     */
    public SourceLineToken next()
    {
        // A plain token always ends a chain. Only SourceLineTokenLink returns a successor.
        return null;
    }

    @Override
    public String toString()
    {
        return mType + " at " + mStartPosition;
    }
}
