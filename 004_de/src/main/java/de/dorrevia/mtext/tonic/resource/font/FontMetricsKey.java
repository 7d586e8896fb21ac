package de.dorrevia.mtext.tonic.resource.font;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;

import java.io.Serializable;
import java.util.Objects;

/**
 * An object representing a variation of a font, i.e. a unique
 * combination of font family, style and unicode range.
 *
 */
public class FontMetricsKey implements Serializable
{
    /** generated serial version UID */
    private static final long serialVersionUID = 1L;

    private final String mFamilyName;
    private final int mStyle;
    private final int mUnicodeRangeId;

    /**
     * Creates a FontMetricsKey for the default unicode range
     */
    public FontMetricsKey(String familyName, int style)
    {
        // Range id 0 is the one FontMetricsManager.getFontMetrics(Font) uses.
        this(familyName, style, 0);
    }

    /**
     * Creates a FontMetricsKey for font metrics with a specific
     * font style and unicode range
     */
    public FontMetricsKey(String familyName, int style, int unicodeRangeId)
    {
        mFamilyName = familyName;
        // Only the bold and italic bits are kept, so other style flags never produce separate
        // keys.
        mStyle = style & (FontStyle.BOLD.mask() + FontStyle.ITALICS.mask());
        mUnicodeRangeId = unicodeRangeId;
    }

    /**
     * Returns the name of the font family
     */
    public String getFamilyName()
    {
        return mFamilyName;
    }

    /**
     * Returns the style of the font, a combination of the
     * {@link FontStyle} masks
     */
    public int getStyle()
    {
        return mStyle;
    }

    public int getUnicodeRangeId()
    {
        return mUnicodeRangeId;
    }

    @Override
    public int hashCode()
    {
        // Must use the same three fields as equals. The family is compared case-sensitively, and
        // null is allowed.
        return Objects.hash(mFamilyName, mStyle, mUnicodeRangeId);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        FontMetricsKey other = (FontMetricsKey) obj;
        if (Objects.equals(mFamilyName, other.mFamilyName) && (mStyle == other.mStyle) && (mUnicodeRangeId == other.mUnicodeRangeId))
        {
            return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return "FontMetricsKey [mFamilyName=" + mFamilyName + ", mStyle=" + mStyle + ", mUnicodeRangeId=" + mUnicodeRangeId + "]";
    }
}
