package de.dorrevia.mtext.editor.model;

/**
 * Immutable container object that keeps the paragraph properties
 * of a paragraph together with its start and end offsets.
 */
public class GetParagraphPropertiesResult {

    private final ParagraphProperties mParagraphProperties;
    private final int mStartOffset;
    private final int mEndOffset;
    
    /**
     * The constructor is package-private, so only this package creates results. Offsets are stored
     * as given; nothing checks that start precedes end.
     */
    GetParagraphPropertiesResult(
        ParagraphProperties paragraphProperties, int startOffset, int endOffset) 
    {
        mParagraphProperties = paragraphProperties;
        mStartOffset = startOffset;
        mEndOffset = endOffset;
    }            
    
    /**
     * Retrieve the paragraph properties object.
     */
    public ParagraphProperties getParagraphProperties() {
        return mParagraphProperties;
    }

    /**
     * Get the offset of the first character of the paragraph.
     */
    public int getStartOffset() {
        return mStartOffset;
    }
    
    /**
     * Get the offset of the end of the paragraph.
     */
    public int getEndOffset() {
        return mEndOffset;
    }
}
