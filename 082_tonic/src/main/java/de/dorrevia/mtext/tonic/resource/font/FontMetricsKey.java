package de.dorrevia.mtext.tonic.resource.font;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;

import java.io.Serializable;
import java.util.Objects;

/**
 * A class for storing basic font information identifying a font.
 *
 */
public class FontMetricsKey implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Unambiguous font identifier.
     * <p>
     * Font name as it was used during {@code FontMetrics} creation.
     */
    private final String mFamilyName;
    private final int mStyle;
    private final int mUnicodeRangeId;
    
    /**
     * Creates a new {@code FontMetricsKey} for storing basic font information like family and style
     * separated from the real font data.
     * 
     * @param familyName family name of the font family
     * @param style font style being the binary sum of the supported values ({@link FontStyle#BOLD},
     *      {@link FontStyle#ITALICS})
     */
    public FontMetricsKey(String familyName, int style) {
        // Range 0 is the Latin standard range of UnicodeRange.
        this(familyName, style, 0);
    }
    
    /**
     * Creates a new {@code FontMetricsKey} for storing basic font information like family and style
     * separated from the real font data.
     * 
     * @param familyName family name of the font family
     * @param style font style being the binary sum of the supported values ({@link FontStyle#BOLD},
     *      {@link FontStyle#ITALICS})
     * @param unicodeRangeId id to indicate which Unicode range the metric data is available for
     */
    public FontMetricsKey(String familyName, int style, int unicodeRangeId) {
        super();
        mFamilyName = familyName;
        // + binds tighter than &, so this is style & (BOLD mask + ITALICS mask). Any other bits
        // are dropped, and when the two masks share no bits the sum equals their union.
        mStyle = style & FontStyle.BOLD.mask() + FontStyle.ITALICS.mask();
        mUnicodeRangeId = unicodeRangeId;
    }
    
    /**
     * Returns the family name of the font associated with {@code this} {@code FontMetricsKey}.
     * 
     * @return the family name
     */
    public String getFamilyName() {
        return mFamilyName;
    }
    
    /**
     * Returns the style of the font associated with {@code this} {@code FontMetricsKey}.
     * <p>
     * The returned style is available as binary sum of the supported values see ({@link FontStyle#BOLD},
     * {@link FontStyle#ITALICS}).
     * 
     * @return style/styles as binary sum
     */
    public int getStyle() {
        return mStyle;
    }
    
    /**
     * Returns the Unicode range/code page the metric data is available for.
     * 
     * @return identifier of the Unicode range/code page matching {@link UnicodeRange#getIdentifier()}
     */
    public int getUnicodeRangeId() {
        return mUnicodeRangeId;
    }
    
    @Override
    public int hashCode() {
        // Uses the masked style, so styles differing only in dropped bits give equal keys and
        // equal hash codes.
        return Objects.hash(mFamilyName, mStyle, mUnicodeRangeId);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        FontMetricsKey other = (FontMetricsKey) obj;
        // Family names compare case-sensitively, and two null family names are equal.
        return Objects.equals(mFamilyName, other.mFamilyName) && mStyle == other.mStyle && mUnicodeRangeId == other.mUnicodeRangeId;
    }
    
    @Override
    public String toString() {
        return "FontMetricsKey [mFamilyName=" + mFamilyName + ", mStyle=" + mStyle + ", mUnicodeRangeId=" + mUnicodeRangeId + "]";
    }
}
