package de.dorrevia.mtext.tonic.resource.font;

import java.util.Objects;

/**
 * A class defining single Unicode ranges and potentially also code pages belonging to a range.
 * <p>
 *
 */
public class UnicodeRange {
    private final int mIdentifier;
    /**
     * Flat list of inclusive first/last pairs; a trailing unpaired value is ignored by
     * hasCharacter.
     */
    private final int[] mRanges;
    
    private UnicodeRange(int identifier, int[] ranges) {
        super();
        mIdentifier = identifier;
        mRanges = ranges;
    }
    
    public boolean hasCharacter(char requestedChar) {
        for (int i = 0; i + 1 < mRanges.length; i += 2) {
            if (requestedChar >= mRanges[i] && requestedChar <= mRanges[i + 1]) return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Equality and hash use only the identifier, so ranges with the same identifier but
        // different bounds are equal. FontMetricData relies on this to detect an already loaded
        // page.
        return Objects.hash(mIdentifier);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        UnicodeRange other = (UnicodeRange) obj;
        return mIdentifier == other.mIdentifier;
    }
    
    /**
     * The identifier of {@code this} Unicode range which corresponds to the index of the super range
     * (i.e. {@code FF00 -> 255}).
     * <p>
     * The Unicode representation of a character is available by the char instance itself so only the
     * super/range identifier has to be provided.
     * 
     * @return identifier
     */
    public int getIdentifier() {
        return mIdentifier;
    }
    
    /**
     * Int array representing ranges for swift lookup.<br>
     * Entries are pairs of the first and the last character (inclusive) of a range.
     * 
     * @return unicode ranges
     */
    public int[] getRanges() {
        // Returns the internal array itself; writing to it changes this range.
        return mRanges;
    }
    
    /**
     * Returns the Unicode range supporting the provided {@code char}.
     * <p>
     * If no standard range contains the character, the 256 character page of the character is returned.
     * 
     * @param requestedChar {@code char} to retrieve the Unicode range for
     * @return Unicode range containing the character
     */
    public static UnicodeRange forCharacter(char requestedChar) {
        for (UnicodeRange range: STANDARD_RANGES) {
            if (range.hasCharacter(requestedChar)) return range;
        }
        
        // record range according to the character identifier instead
        int identifier = requestedChar / 256;
        int from = identifier * 256;
        return new UnicodeRange(identifier, new int[] {from, from + 255});
    }
    
    /**
     * Returns the Unicode range with the provided identifier.
     * <p>
     * If no standard range has the identifier, the 256 character page of the identifier is returned.
     * 
     * @param identifier identifier of the Unicode range
     * @return Unicode range with the given identifier
     */
    public static UnicodeRange forIdentifier(int identifier) {
        // Identifiers 0 to 3 always return the standard ranges, not the pages 0x000 to 0x3FF, so
        // forIdentifier(1) is Arabic.
        for (UnicodeRange range: STANDARD_RANGES) {
            if (range.getIdentifier() == identifier) return range;
        }
        
        // record range according to the character identifier instead
        int from = identifier * 256;
        return new UnicodeRange(identifier, new int[] {from, from + 255});
    }
    
    /**
     * The default Unicode ranges of major blocks/pages sorted by their identifier.
     * <p>
     * 
     * @implNote Keep this array sorted by identifier, as the identifier is used as index.
     */
    public static final UnicodeRange[] STANDARD_RANGES = {
        // Latin
        new UnicodeRange(0, new int[] {0, 0x3FF, 0x2000, 0x206F, 0x20A0, 0x20CF, 0x2190, 0x21FF}),
        // Arabic
        new UnicodeRange(1, new int[] {0x600, 0x6FF, 0x750, 0x77F, 0xFB50, 0xFDC7, 0xFE70, 0xFEFF}),
        // Letter-like symbols
        new UnicodeRange(2, new int[] {0x2100, 0x218F, 0x2200, 0x23FF, 0x2440, 0x24FF}),
        // Symbols
        new UnicodeRange(3, new int[] {0x2600, 0x27FF, 0x2900, 0x2BFF}),
    };
    
}
