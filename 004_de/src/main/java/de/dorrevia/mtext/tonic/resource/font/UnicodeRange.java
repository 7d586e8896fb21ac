/*
 * Describes a code page as an identifier plus pairs of inclusive bounds, and maps characters and
 * identifiers to such pages. Four predefined pages, whose identifiers 0 to 3 match their array
 * indexes, each cover several spans. Any other page is the 256-character block running from
 * identifier*0x100 to identifier*0x100+0xff. Equality and hash use only the identifier, so
 * instances built separately for one block compare equal in list lookups.
 */
package de.dorrevia.mtext.tonic.resource.font;

import java.util.Objects;

public class UnicodeRange
{
    private final int mIdentifier;
    private final int[] mRanges;
    public static final UnicodeRange[] STANDARD_RANGES = {
            new UnicodeRange(0, new int[] {0, 0x3ff, 0x2000, 0x206f, 0x20a0, 0x20cf, 0x2190, 0x21ff}),
            new UnicodeRange(1, new int[] {0x0600, 0x06ff, 0x0750, 0x077f, 0xfb50, 0xfdc7, 0xfe70, 0xfeff}),
            // symbolic standard range
            new UnicodeRange(2, new int[] {0x2100, 0x218f, 0x2200, 0x23ff, 0x2440, 0x24ff}),
            // pictures
            new UnicodeRange(3, new int[] {0x2600, 0x27ff, 0x2900, 0x2bff})
    };

    private UnicodeRange(int identifier, int[] ranges)
    {
        mIdentifier = identifier;
        mRanges = ranges;
    }

    public boolean hasCharacter(char requestedChar)
    {
        // The (i+1) bound makes an odd trailing element be ignored.
        for (int i = 0; (i+1) < mRanges.length; i += 2)
        {
            if (requestedChar >= mRanges[i] && requestedChar <= mRanges[i + 1])
                return true;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mIdentifier);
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
        UnicodeRange other = (UnicodeRange) obj;
        if (mIdentifier == other.mIdentifier)
        {
            return true;
        }
        return false;
    }

    public int getIdentifier()
    {
        return mIdentifier;
    }

    /**
     * Returns the internal array itself.
     */
    public int[] getRanges()
    {
        return mRanges;
    }

    /**
     * Page 0 covers all of 0x0000–0x03ff, so any character reaching the fallback is at least 0x400
     * and gets an identifier of 4 or more. Example: 0x3041 / 0x100 = 0x30, giving 0x3000–0x30ff.
     */
    public static UnicodeRange forCharacter(char requestedChar)
    {
        for (UnicodeRange range : STANDARD_RANGES)
        {
            if (range.hasCharacter(requestedChar))
                return range;
        }

        int from = requestedChar / 0x100;
        return new UnicodeRange(from, new int[] {from * 0x100, from * 0x100 + 0xff});
    }

    /**
     * Identifiers 0 to 3 return the shared predefined instances; any other builds a fresh block
     * each call, e.g. 5 gives 0x500–0x5ff.
     */
    public static UnicodeRange forIdentifier(int unicodeRange)
    {
        for (UnicodeRange range : STANDARD_RANGES)
        {
            if (range.getIdentifier() == unicodeRange)
                return range;
        }
        int from = unicodeRange * 0x100;
        return new UnicodeRange(unicodeRange, new int[] {from, from + 0xff});
    }
}
