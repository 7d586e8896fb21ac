package de.dorrevia.mtext.tonic.resource.font;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.font.FontMetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Class {@code FontMetricData} provides the layout engine with the needed information about a font and 
 * its available characters.
 * <p>
 * 
 * 
 *
 */
public class FontMetricData implements FontMetrics {
    /**
     * Runtime character lookup array. Contains character widths of all basic Latin1 and Windows extended
     * characters with an ID below or equal to 255.<br>
     * Any widths equal or less then 0 indicate that the character is not available within the font.
     */
    private final int[] mBasicCharWidths = new int[256];
    /**
     * Widths of the characters with a Unicode ID >= 256, in the order of {@link #mExtendedChars}.
     */
    private int[] mExtendedCharWidths;
    /**
     * Array for characters with a Unicode ID >= 256, parallel to the {@link #mExtendedCharWidths} array.<br>
     * Contains characters sorted by index.
     */
    private char[] mExtendedChars;
    /**
     * Default character width.
     */
    private final int mDefaultCharWidth;
    /**
     * 
     * @see #getLeading(int)
     */
    private final int mLeading;
    /**
     * @see #getAscent(int)
     */
    private final int mAscent;
    /**
     * @see #getDescent(int)
     */
    private final int mDescent;
    /**
     * Font family name
     */
    private final String mFontFamily;
    private final int mUnderlinePos;
    private final int mUnderlineWidth;
    
    private final List<UnicodeRange> mUnicodeRanges;
    
    private final UpdateCallback mUpdater;
    
    /**
     * A new instance of {@code FontMetricData}.
     * 
     * @param metric {@code FontMetric} containing characters and their width values and basic information
     *          about the font
     * @param updater A callback for updating this instance regarding missing characters. May be {@code null}.
     */
    public FontMetricData(FontMetric metric, UpdateCallback updater) {
        super();
        mDefaultCharWidth = metric.getDefaultCharWidth();
        mLeading = metric.getLeading();
        mAscent = metric.getAscent();
        mDescent = metric.getDescent();
        mFontFamily = metric.getFontFamily();
        mUnderlinePos = metric.getUnderlineOffset();
        mUnderlineWidth = metric.getUnderlineThickness();
        mUnicodeRanges = new ArrayList<>(1);
        mUnicodeRanges.add(UnicodeRange.forIdentifier(metric.getUnicodeRange()));
        
        // prepare character width lookup table
        String characters = metric.getChars();
        List<Integer> charWidths = metric.getCharWidths();
        // Widths must run parallel to the characters, and characters must ascend with all those
        // below 256 first. From the first character of 256 or more, the whole remainder becomes
        // the extended array, which binarySearch requires to be sorted.
        outer: for (int i = 0; i < characters.length(); i++) {
            char c = characters.charAt(i);
            
            // array is prefilled with value zero
            // MEMO impossible to differentiate between Null-byte and character not available.
            if (c < 256) {
                mBasicCharWidths[c] = (int) charWidths.get(i);
            } else {
                mExtendedChars = characters.substring(i).toCharArray();
                mExtendedCharWidths = new int[mExtendedChars.length];
                for (int k = 0; k < mExtendedChars.length; k++) {
                    mExtendedCharWidths[k] = (int) charWidths.get(i + k);
                }
                break outer;
            }
        }
        
        mUpdater = updater;
    }
    
    @Override
    public final int getCharWidth(char c, int fontSize) {
        // check for available or space like character
        int w = getMappedCharWidth(c);
        // Zero counts as unavailable here too, which lets soft hyphen and non-breaking space
        // borrow the width of '-' and ' ' even when the font lists them with width 0.
        if (w <= 0) {
            // character width is not directly available by the map
            // fall back to the width of a similar character and add it to the map
            w = getSpecialCharWidth(c);
            // Only a positive borrowed width below 256 is written back, so later lookups find it
            // directly.
            if (w > 0 && c < 256) {
                mBasicCharWidths[c] = w;
            }
        }
        
        // Only an exact -1 (no entry at all) triggers a code page request; a listed character of
        // 256 or more with width 0 does not. Requests repeat on every call until updateFrom adds a
        // range covering the character.
        if (c > 255 && w == -1 && mUpdater != null) {
            // request the code page of the character unless it was already retrieved
            boolean rangeFound = false;
            for (UnicodeRange range: mUnicodeRanges) {
                if (range.hasCharacter(c)) {
                    rangeFound = true;
                    break;
                }
            }
            if (!rangeFound) {
                mUpdater.retrieveCodePage(this, c);
            }
        }
        
        // Widths are stored per 1000 units of font size and scaled with truncating integer
        // division: width 556 at size 10 gives 5560 / 1000 = 5. Any non-positive stored width is
        // reported as -1.
        return w > 0 ? w * fontSize / 1000 : -1;
    }
    
    @Override
    public int hasChar(char c) {
        // TODO inaccurate result if character was initially filled but signaled as not available (i.e. Zero Width Space)
        // first check the prefilled codepage
        if (c < 256) {
            // Returns 1 for a positive basic width, or for any listed extended character even with
            // width 0.
            if (mBasicCharWidths[c] > 0) return 1;
        } else if (mExtendedCharWidths != null) {
            int idx = Arrays.binarySearch(mExtendedChars, c);
            if (idx > -1) return 1;
        }
        
        // check if retrieved page already supports the character
        for (UnicodeRange range: mUnicodeRanges) {
            // A covered character without a width is unsupported. This includes basic characters
            // with width 0, since range 0 spans the whole basic table.
            if (range.hasCharacter(c)) return 0;
        }
        
        // not able to determine, ask updater
        if (mUpdater != null) mUpdater.retrieveCodePage(this, c);
        
        return -1;
    }
    
    /**
     * Retrieves the already calculated character width.
     * 
     * @param c character
     * @return character width or -1 if not available
     */
    private int getMappedCharWidth(char c) {
        int w;
        // array is prefilled with value zero
        if (c < 256) {
            w = mBasicCharWidths[c];
        } else if (mExtendedCharWidths != null) {
            int idx = Arrays.binarySearch(mExtendedChars, c);
            if (idx > -1) {
                w = mExtendedCharWidths[idx];
            } else {
                w = -1;
            }
        } else {
            w = -1;
        }
        return w;
    }
    
    /**
     * Returns the default character width for the requested font size.
     */
    @Override
    public int getDefaultCharWidth(char c, int fontSize) {
        return mDefaultCharWidth * fontSize / 1000;
    }
    
    @Override
    public final int getAscent(int fontSize) {
        return mAscent * fontSize / 1000;
    }
    
    @Override
    public final int getDescent(int fontSize) {
        return mDescent * fontSize / 1000;
    }
    
    @Override
    public final int getLeading(int fontSize) {
        return mLeading * fontSize / 1000;
    }
    
    @Override
    public final int getLineHeight(int fontSize) {
        // Descent is taken as its magnitude, so a negative descent still adds: leading 0, ascent
        // 800, descent -200 at size 12 gives 1000 * 12 / 1000 = 12.
        return (mLeading + mAscent + Math.abs(mDescent)) * fontSize / 1000;
    }
    
    @Override
    public String getFontFamily() {
        return mFontFamily;
    }
    
    /**
     * Only soft hyphen and non-breaking space have substitutes; every other character, including
     * all from 256 up, yields -1.
     */
    private Integer getSpecialCharWidth(char c) {
        int width;
        switch (c) {
            case '\u00AD':  // soft hyphen
                width = getMappedCharWidth('-');
                break;
            case '\u00A0':  // non-breaking space
                width = getMappedCharWidth(' ');
                break;
            default:
                width = -1;
        }
        
        return width;
    }
    
    @Override
    public int getUnderlineOffset(int fontSize) {
        return Math.abs(mUnderlinePos) * fontSize / 1000;
    }
    
    @Override
    public int getUnderlineThickness(int fontSize) {
        return mUnderlineWidth * fontSize / 1000;
    }
    
    Collection<UnicodeRange> getUnicodeRanges() {
        return mUnicodeRanges;
    }
    
    /**
     * Returns a character array containing the IDs of all characters available in the font.
     * <p>
     * Basic characters are followed by the extended characters, each part sorted by ID.
     * 
     * @return array in length of the number of available characters containing the IDs of all available
     *          characters.
     */
    public char[] getAvailableCharacters() {
        // Sized for the worst case and trimmed by copyOf at the end.
        int extSize = mExtendedCharWidths == null ? 0: mExtendedChars.length;
        char[] result = new char[mBasicCharWidths.length + extSize];
        int index = 0;
        // Starting at 33 leaves codes 0 to 32, including the space, out of the list.
        for (int i = 33; i < mBasicCharWidths.length; i++) {
            // TODO ignore Unicode format characters
            if (mBasicCharWidths[i] > 0 && !Utils.isUnicodeControl((char) i)) result[index++] = (char) i;
        }
        
        // Extended characters are copied whatever their width, including 0.
        if (mExtendedChars != null) {
            System.arraycopy(mExtendedChars, 0, result, index, mExtendedChars.length);
            index += mExtendedChars.length;
        }
        
        return Arrays.copyOf(result, index);
    }
    
    /**
     * Returns a character array containing the IDs of all characters which are
     * available in the font and lying in the specified Unicode range.
     * 
     * @param unicodeRangeId ID of the Unicode range/code page ({@link UnicodeRange#getIdentifier()})
     * @return array in length of the number of available characters containing the IDs of all available
     *          characters.
     */
    public char[] getAvailableCharacters(int unicodeRangeId) {
        // unicodeRangeId indexes STANDARD_RANGES directly, so only 0 to 3 are accepted; other
        // values throw ArrayIndexOutOfBoundsException.
        char[] source = getAvailableCharacters();
        // With no ranges loaded, for example after resetUnicodeRanges, the list is returned
        // unfiltered.
        if (mUnicodeRanges.size() <= 0) return source;
        
        // determine Unicode range of the retrieved range
        UnicodeRange unicodeRange = UnicodeRange.STANDARD_RANGES[unicodeRangeId];
        char[] result = new char[source.length];
        int index = 0;
        for (char ch: source) {
            if (unicodeRange.hasCharacter(ch)) result[index++] = ch;
        }
        return Arrays.copyOf(result, index);
    }
    
    /**
     * Updates this {@code FontMetricData} with the metrics retrieved while using this FontMetricData.
     * <p>
     * Nothing is changed if the Unicode range of the metrics was already added.
     * 
     * @param metric metrics of an additional Unicode range
     */
    public void updateFrom(FontMetric metric) {
        UnicodeRange range = UnicodeRange.forIdentifier(metric.getUnicodeRange());
        // Ranges compare by identifier only, so a second metric for an already loaded identifier
        // is ignored entirely.
        if (mUnicodeRanges.contains(range)) return;
        
        // prepare character width lookup table
        mUnicodeRanges.add(range);
        
        String characters = metric.getChars();
        List<Integer> charWidths = metric.getCharWidths();
        for (int i = 0; i < characters.length(); i++) {
            char c = characters.charAt(i);
            
            // array is prefilled with value zero
            // MEMO impossible to differentiate between Null-byte and character not available.
            if (c < 256) {
                // Later metrics overwrite basic widths, including with 0.
                mBasicCharWidths[c] = (int) charWidths.get(i);
            } else {
                // merge the remaining characters with the already known extended characters keeping them sorted
                int appendLength = characters.length() - i;
                int prevLength = mExtendedChars == null ? 0: mExtendedChars.length;
                char[] newExtendedChars = new char[prevLength + appendLength];
                int[] newExtendedWidths = new int[prevLength + appendLength];
                for (int newIdx = 0, oriIdx = 0, appendIdx = 0; newIdx < newExtendedChars.length; newIdx++) {
                    // Two-way merge of two ascending lists. For equal characters the new entry is
                    // placed first and the old one is kept too, so the character appears twice.
                    if (oriIdx < prevLength && (appendIdx >= appendLength || mExtendedChars[oriIdx] < characters.charAt(i + appendIdx))) {
                        newExtendedChars[newIdx] = mExtendedChars[oriIdx];
                        newExtendedWidths[newIdx] = mExtendedCharWidths[oriIdx];
                        oriIdx++;
                    } else {
                        newExtendedChars[newIdx] = characters.charAt(i + appendIdx);
                        newExtendedWidths[newIdx] = (int) charWidths.get(i + appendIdx);
                        appendIdx++;
                    }
                }
                mExtendedChars = newExtendedChars;
                mExtendedCharWidths = newExtendedWidths;
                break;
            }
        }
    }
    
    /**
     * Resets the update status by deleting all retrieved codepages.
     */
    public void resetUnicodeRanges() {
        // Widths are kept; only the record of loaded pages is dropped. Missing characters then
        // trigger code page requests again, and hasChar reports -1 instead of 0 for them.
        mUnicodeRanges.clear();
    }
    
    /**
     * Indicates if the font is a PDF Base 14 Font supported by every PDF reader.
     * 
     * @return <code>true</code> in case of a PDF Base 14 font, <code>false</code> otherwise 
     */
    @Override
    public boolean isBase14Font() {
        return false;
    }
    
    /**
     * Provides a method for internal callback if additional {@link FontMetric font metrics}
     * are required on runtime/layout process.
     *
     */
    public interface UpdateCallback {
        /**
         * Method retrieving and distributing additional {@link FontMetric metrics}.<br>
         * Must return but may cause metrics being available on next invocation of a relative
         * method.
         *  
         * @param font instance requiring additional information
         * @param c character causing the update as it requires more information
         */
        void retrieveCodePage(FontMetricData font, char c);
    }
}
