/*
 * Pairs a mapping pattern with its replacement string. Both are required to be non-null, and
 * equality and hashing use both, so duplicate entries collapse in the sets that hold them.
 */
package de.dorrevia.mtext.tonic.spell.storage;

import java.util.Objects;

public class MappingEntry {
    private final MappingPattern mPattern;
    private final String mReplacement;

    public MappingEntry(MappingPattern pattern, String replacement) {
        mPattern = Objects.requireNonNull(pattern);
        mReplacement = Objects.requireNonNull(replacement);
    }

    public MappingPattern getPattern() {
        return mPattern;
    }

    public String getReplacement() {
        return mReplacement;
    }

    /**
     * Creates new a mapping entry with all arguments converted to lower case.
     * @return a <b>new</b> instance
     */
    MappingEntry toLowerCase() {
        // The pattern's toString gives the raw text, anchors included, so recompiling the lowered
        // raw text keeps the anchor flags. For example, "^Ä" becomes "^ä" with the start flag
        // still set.
        String oldPattern = getPattern().toString();
        String oldReplacement = getReplacement();

        MappingPattern p = MappingPattern.compile(oldPattern.toLowerCase());
        String r = oldReplacement.toLowerCase();

        return new MappingEntry(p, r);
    }

    @Override
    public String toString() {
        return "{pattern='" + mPattern + '\'' + ", replacement='" + mReplacement + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MappingEntry that = (MappingEntry) o;

        if (!mPattern.equals(that.mPattern)) return false;
        return mReplacement.equals(that.mReplacement);

    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal entries hash equally.
        int result = mPattern.hashCode();
        result = 31 * result + mReplacement.hashCode();
        return result;
    }
}
