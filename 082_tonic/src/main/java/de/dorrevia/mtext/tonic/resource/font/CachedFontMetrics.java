package de.dorrevia.mtext.tonic.resource.font;

/**
 * Class {@code CachedFontMetrics} acts as a wrapper to access real
 * {@link FontMetrics} and cache the individual size of the Latin1-8 characters.<br>
 * 
 *
 */
public class CachedFontMetrics implements FontMetrics {
    /**
     * Sentinel for a cache miss. It equals the -1 that getCharWidth reports for an unavailable
     * character, so such results are never served from the cache.
     */
    private static final int NOT_AVAILABLE = -1;
    
    private static final int INDEX_LINE_HEIGHT = 0;
    
    /**
     * Array containing cached character width values at the index of their
     * character.<br>
     * On access the used font size has to be checked.
     */
    private final int[][] mBasicCharWidths = new int[256][2];
    /**
     * Array containing cached font metrics (currently only the line height) together with the font size
     * they were calculated for.
     */
    private final int[][] mCachedMetrics = new int[1][2];
    
    
    /**
     * The original {@code FontMetrics}.
     */
    private final FontMetrics mOriginalMetrics;
    
    /**
     * Creates a new {@code CachedFontMetrics}.
     * <p>
     * Metrics are not verified for being the correct metrics for the specified font.
     * 
     * @param originalMetric {@code FontMetrics} to wrap
     */
    public CachedFontMetrics(FontMetrics originalMetric) {
        super();
        mOriginalMetrics = originalMetric;
    }
    
    @Override
    public final int getCharWidth(char c, int fontSize) {
        // Each character below 256 keeps one width and the font size it was measured for, so only
        // the last size is cached. Asking for 'a' at size 10 and then at 12 queries the wrapped
        // metrics again and replaces the entry.
        int w = getMappedCharWidth(c, fontSize);
        if (w == NOT_AVAILABLE) {
            // character width is not directly available by the cache
            // query the original metrics and cache the result
            w = mOriginalMetrics.getCharWidth(c, fontSize);
            // Characters from 256 up are never cached and always go to the wrapped metrics. A
            // stored -1 reads back as NOT_AVAILABLE, so unavailable characters are queried every
            // time.
            if (c < 256) {
                mBasicCharWidths[c][0] = w;
                mBasicCharWidths[c][1] = fontSize;
            }
        }
        return w;
    }
    
    /**
     * Returns the default character width for the requested font size.
     */
    @Override
    public int getDefaultCharWidth(char c, int fontSize) {
        return mOriginalMetrics.getDefaultCharWidth(c, fontSize);
    }
    
    /**
     * Retrieves the already calculated character width.
     * 
     * @param c character
     * @param fontSize font size the width has to be cached for
     * @return character width or -1 if not available
     */
    private int getMappedCharWidth(char c, int fontSize) {
        int width = NOT_AVAILABLE;
        
        if (c < 256) {
            // Slots start as {0, 0}, so a request with font size 0 for a character never cached
            // returns width 0 without consulting the wrapped metrics.
            int cachedFontSize = mBasicCharWidths[c][1];
            if (cachedFontSize == fontSize) {
                width = mBasicCharWidths[c][0];
            }
        }
        return width;
    }
    
    @Override
    public final int getAscent(int fontSize) {
        return mOriginalMetrics.getAscent(fontSize);
    }
    
    @Override
    public final int getDescent(int fontSize) {
        return mOriginalMetrics.getDescent(fontSize);
    }
    
    @Override
    public final int getLeading(int fontSize) {
        return mOriginalMetrics.getLeading(fontSize);
    }
    
    @Override
    public final int getLineHeight(int fontSize) {
        // This is a single-slot cache like the character widths: alternating font sizes replace
        // each other, and each switch queries the wrapped metrics.
        int height = getMappedLineHeight(fontSize);
        if (height == NOT_AVAILABLE) {
            height = mOriginalMetrics.getLineHeight(fontSize);
            mCachedMetrics[INDEX_LINE_HEIGHT][0] = height;
            mCachedMetrics[INDEX_LINE_HEIGHT][1] = fontSize;
        }
        return height;
    }
    
    private int getMappedLineHeight(int fontSize) {
        int height = NOT_AVAILABLE;
        int cachedFontSize = mCachedMetrics[INDEX_LINE_HEIGHT][1];
        if (cachedFontSize == fontSize) {
            height = mCachedMetrics[INDEX_LINE_HEIGHT][0];
        }
        return height;
    }
    
    @Override
    public String getFontFamily() {
        return mOriginalMetrics.getFontFamily();
    }
    
    @Override
    public int getUnderlineOffset(int fontSize) {
        return mOriginalMetrics.getUnderlineOffset(fontSize);
    }
    
    @Override
    public int getUnderlineThickness(int fontSize) {
        return mOriginalMetrics.getUnderlineThickness(fontSize);
    }
    
    @Override
    public int hasChar(char c) {
        return mOriginalMetrics.hasChar(c);
    }
    
    /**
     * Indicates if the font is a PDF Base 14 Font supported by every PDF reader.
     * 
     * @return <code>true</code> in case of a PDF Base 14 font, <code>false</code> otherwise
     */
    @Override
    public boolean isBase14Font() {
        return mOriginalMetrics.isBase14Font();
    }
}
