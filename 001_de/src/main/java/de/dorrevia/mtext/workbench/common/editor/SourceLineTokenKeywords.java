package de.dorrevia.mtext.workbench.common.editor;

/**
 * SourceLineToken for keywords.
 */
public class SourceLineTokenKeywords extends SourceLineToken
{
    private final String[] mKeywords;
    /**
     * Index-aligned with mKeywords: hint i describes keyword i.
     */
    private final String[] mKeywordHints;
    private final String[] mKeywordDelimiters;

    /**
     * Constructs a SourceLineTokenKeywords with a single delimiter that is
     * added behind a single keyword before the next content assist entry is
     * shown.
     * 
     * @param type the type of the element.
     * @param startPosition start position of the element.
     * @param length length of the element.
     * @param correct {@code true} if element is correct.
     * @param nextDelimiter next delimiter to use.
     * @param keywords possible keywords.
     * @param keywordHints descriptions for the keywords.
     */
    public SourceLineTokenKeywords(MTextSourceToken type, int startPosition, int length, boolean correct, String nextDelimiter, String[] keywords,
            String[] keywordHints)
    {
        super(type, startPosition, length, correct, nextDelimiter);
        mKeywords = keywords;
        mKeywordHints = keywordHints;
        // With no per-keyword delimiters, the single nextDelimiter applies to every keyword.
        mKeywordDelimiters = null;
    }

    /**
     * Constructs a SourceLineTokenKeywords with individual delimiters that are
     * added behind individual keywords before the next content assist entry is
     * shown.
     * 
     * @param type the type of the element.
     * @param startPosition start position of the element.
     * @param length length of the element.
     * @param correct {@code true} if element is correct.
     * @param keywords possible keywords.
     * @param keywordHints descriptions for the keywords.
     * @param keywordDelimiters delimiters for the keywords.
     */
    public SourceLineTokenKeywords(MTextSourceToken type, int startPosition, int length, boolean correct, String[] keywords, String[] keywordHints,
            String[] keywordDelimiters)
    {
        // keywordDelimiters must be non-null and non-empty. Its first entry becomes the token's
        // nextDelimiter, e.g. {",", ";"} gives ",".
        super(type, startPosition, length, correct, keywordDelimiters[0]);
        mKeywords = keywords;
        mKeywordHints = keywordHints;
        mKeywordDelimiters = keywordDelimiters;
    }

    @Override
    public String[] getKeywords()
    {
        return mKeywords;
    }

    @Override
    public String[] getKeywordHints()
    {
        return mKeywordHints;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getKeywordDelimiters()
    {
        return mKeywordDelimiters;
    }
}
