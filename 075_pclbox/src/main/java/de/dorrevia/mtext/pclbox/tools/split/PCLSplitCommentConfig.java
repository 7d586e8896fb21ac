package de.dorrevia.mtext.pclbox.tools.split;

/**
 * Configuration for comment at start and end of a page.
 */
public class PCLSplitCommentConfig {
    /**
     * Format string for the start of a page (placeholder %d (in Java) for page number.
     * If null, no comment should be added at the start of a page.
     */
    public String mCommentFormatPageStart;

    /**
     * Format string for the end of a page (placeholder %d (in Java) for page number.
     * If null, no comment should be added at the end of a page.
     */
    public String mCommentFormatPageEnd;

    /**
     * Constructor
     * @param commentFormatPageStart    Format string for page start comment
     * @param commentFormatPageEnd      Format string for page end comment
     */
    public PCLSplitCommentConfig(String commentFormatPageStart, String commentFormatPageEnd) {
        // Either format may be null, and that comment is then skipped. The page number is the only
        // format argument, e.g. "Page %d" on page 3 gives "Page 3".
        mCommentFormatPageStart = commentFormatPageStart;
        mCommentFormatPageEnd = commentFormatPageEnd;
    }
}
