/*
 * Holds two maps from font keys to sets of integers and renders them as an indented plain-text
 * report. FontIDKey and FontSelectTableKey supply the equality and hashing used for map lookup.
 * Their toString output forms the heading of each report entry, and the integer set is printed
 * under it after "on page(s) ". Both key types use makeSizeDescription, which shows a pitch for
 * fixed spacing and a height otherwise.
 */
package de.dorrevia.mtext.pclbox.tools.listfonts;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontHeaderFormat;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontWeights;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLTypefaces;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This result of the {@link PCLListFontsWorker}.
 *
 */
public final class PCLListFontsResult {
    /** Contains all References established by PCLFontID values, usually soft fonts values */
    public final Map<FontIDKey, Set<Integer>> mFontIDReferences;

    /** Contains all References established by PCLFontSelectTable values, usually printer fonts */
    public final Map<FontSelectTableKey, Set<Integer>> mFontsSelectTableReferences;

    /**
     * Constructor
     *
     * @param fontIDReferences all references established by font ID values, usually soft fonts
     * @param fontSelectTableReferences all references established by font select table values, usually
     *                          printer fonts
     */
    public PCLListFontsResult(Map<FontIDKey, Set<Integer>> fontIDReferences,
                              Map<FontSelectTableKey, Set<Integer>> fontSelectTableReferences) {
        // toString reads both maps without null checks, so null is rejected here rather than
        // failing later.
        if (fontIDReferences == null || fontSelectTableReferences == null) {
            throw new IllegalArgumentException("Null is not allowed here.");
        }
        mFontIDReferences = fontIDReferences;
        mFontsSelectTableReferences = fontSelectTableReferences;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // A section is written only when its map has entries; the fallback text appears only when
        // both maps are empty.
        if (!mFontIDReferences.isEmpty()) {
            stringBuilder.append("Font ID references (usually soft fonts)\n");
            stringBuilder.append("=======================================\n");
            appendMapPretty(stringBuilder, mFontIDReferences, "on page(s) ");
        }

        if (!mFontsSelectTableReferences.isEmpty()) {
            stringBuilder.append("Font select table references (usually printer fonts)\n");
            stringBuilder.append("====================================================\n");
            appendMapPretty(stringBuilder, mFontsSelectTableReferences, "on page(s) ");
        }

        if (mFontIDReferences.isEmpty() && mFontsSelectTableReferences.isEmpty()) {
            stringBuilder.append("No fonts referenced...");
        }

        return stringBuilder.toString();
    }

    /**
     * Adds a map as plain text to a stringbuilder.
     *
     * @param stringBuilder a stringbuilder
     * @param map a map
     * @param valuePrefix some parts before the value
     */
    private static void appendMapPretty(StringBuilder stringBuilder, Map<?, ?> map, String valuePrefix) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            stringBuilder.append("    ");
            // Newlines inside a key are replaced so continuation lines keep the 4-space indent,
            // and values keep a 12-space indent. A key "Font ID 3: X" with a value printing as [1,
            // 2] gives "    Font ID 3: X", then "            on page(s) [1, 2]", then a blank
            // line.
            stringBuilder.append(entry.getKey().toString().replace("\n", "\n    "));
            stringBuilder.append("\n            ");
            stringBuilder.append(valuePrefix);
            stringBuilder.append(entry.getValue().toString().replace("\n", "\n            "));
            stringBuilder.append("\n\n");
        }
    }

    private static String makeSizeDescription(PCLFontSpacing fontSpacing, float pitch, float height) {
        // For FIXED spacing, pitch 10 yields "pitch 10.0[chars/inch]". For any other spacing,
        // height 12 yields "height 12.0[pt]".
        return fontSpacing == PCLFontSpacing.FIXED ? ("pitch " + pitch + "[chars/inch]") : ("height " + height + "[pt]");
    }

    /**
     * A descriptor for use as key value.
     *
     * The key describes a font ID reference and the given {@link PCLFontDescriptor} cannot be
     * null.
     */
    public static final class FontIDKey {
        public final int mFontID;
        public final PCLFontDescriptor mFontDescriptor;

        public FontIDKey(int fontID, PCLFontDescriptor fontDescriptor) {
            if (fontDescriptor == null) {
                throw new IllegalArgumentException("Font descriptor must not be null.");
            }
            mFontID = fontID;
            mFontDescriptor = fontDescriptor;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Combines the descriptor hash with the ID using the same fields that equals compares,
            // so equal keys land in the same hash bucket.
            result = prime * result + Objects.hashCode(mFontDescriptor);
            result = prime * result + mFontID;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            FontIDKey other = (FontIDKey) obj;
            return mFontID == other.mFontID && Objects.equals(mFontDescriptor, other.mFontDescriptor);
        }

        @Override
        public String toString() {
            // The ID is boxed for the %s placeholder, and the size part may be empty, giving just
            // "Font ID 5: name".
            return String.format("Font ID %s: %s%s",
                    Integer.valueOf(mFontID),
                    mFontDescriptor.mFontName,
                    makeSizeToStringPart());
        }

        private String makeSizeToStringPart() {
            try {
                // Only the two bitmap header formats get a size; every other format returns an
                // empty suffix.
                if (mFontDescriptor.mHeaderFormat != PCLFontHeaderFormat.PCL_BITMAP
                        && mFontDescriptor.mHeaderFormat != PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP) {
                    return "";
                }
                // The transform scales the descriptor's pitch and height. With scaleX 0.5 and
                // pitch 12, the pitch is 72 / 6 = 12.0; with scaleY 0.5 and height 20, the height
                // is 10.0. A zero product in the pitch divisor yields float Infinity, not an
                // exception.
                AffineTransform fontTransform = mFontDescriptor.getFontTransform(0.0F);
                float pitch = 72.0F / ((float) fontTransform.getScaleX() * mFontDescriptor.mPitch);
                float height = (float) fontTransform.getScaleY() * mFontDescriptor.mHeight;
                return ", " + makeSizeDescription(mFontDescriptor.mSpacing, pitch, height);
            } catch (IOException e) {
                return "";
            }
        }
    }

    /**
     * A descriptor for use as key value.
     *
     * The key describes a font select table reference and the given
     * {@link PCLFontSelectionManager.PCLFontSelectTable} cannot be null.
     */
    public static final class FontSelectTableKey {
        public final PCLFontSelectionManager.PCLFontSelectTable mFontSelectTable;

        public FontSelectTableKey(PCLFontSelectionManager.PCLFontSelectTable fontSelectTable) {
            if (fontSelectTable == null) {
                throw new IllegalArgumentException("Font select table must not be null.");
            }
            mFontSelectTable = fontSelectTable;
        }

        @Override
        public int hashCode() {
            // Delegates to the table's own hash, which matches equals, since both depend only on
            // the table.
            return mFontSelectTable.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            FontSelectTableKey other = (FontSelectTableKey) obj;
            return Objects.equals(mFontSelectTable, other.mFontSelectTable);
        }

        @Override
        public String toString() {
            // Unlike FontIDKey, this key always appends a size description, whatever the font
            // format.
            return String.format("Typeface %s, style %s, weight %s, %s",
                    PCLTypefaces.toString(mFontSelectTable.mTypeface),
                    mFontSelectTable.mStyle,
                    PCLFontWeights.toString(mFontSelectTable.mStrokeWeight),
                    makeSizeDescription(mFontSelectTable.mFontSpacing,
                            mFontSelectTable.mPitch,
                            mFontSelectTable.mHeight));
        }
    }


}
