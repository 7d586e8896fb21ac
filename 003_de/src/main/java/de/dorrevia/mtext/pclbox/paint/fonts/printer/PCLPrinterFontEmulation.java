/*
 * Presents a parsed TrueType or OpenType font as an unbound PCL font. bind pairs it with a PCL
 * symbol set and returns a cached binding. That binding derives a scalable font descriptor from
 * the font's head, hhea, post and OS/2 tables, and keeps only those symbol-set code points whose
 * Unicode value maps to a real glyph. At draw time a symbol-set code point goes through the
 * binding to its Unicode value, then through the Unicode cmap to a glyph ID, and then to a
 * character definition holding advance width, bounds and outline. Character definitions are built
 * once per glyph ID, in a cache shared by every binding of the same emulation.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.printer;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLUnboundFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontHeaderFormat;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontOrientation;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontPlacement;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontQuality;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontScalingTechnology;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontSpacing;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontStyle;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontType;
import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSet;

import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.util.BoundingBox;
import org.apache.xmlgraphics.util.ShapeUtil;

/**
 * Emulation of printer-resident fonts backed by a TrueType / OpenType font.
 */
public final class PCLPrinterFontEmulation implements PCLUnboundFont {

    /**
     * Source of all metrics, cmap lookups and outlines, read by every binding of this emulation.
     */
    private final TrueTypeFont mFont;
    /**
     * PCL typeface number written into every descriptor this emulation produces; one font file can
     * be wrapped several times with different numbers.
     */
    private final int mTypefaceNumber;

    /**
     * One font paired with one symbol set; it is non-static so it can read the outer font and its
     * character cache. The descriptor and code point set are fixed at construction and are shared
     * with clones.
     */
    public final class PCLPrinterFontBindingEmulation implements PCLUnboundFont.PCLFontBinding {

        private final PCLSymbolSet mSymbolSet;
        private final Set<Integer> mCodepoints;
        private final PCLFontDescriptor mFontDescriptor;

        private PCLPrinterFontBindingEmulation(PCLSymbolSet symbolSet) throws IOException {
            mSymbolSet = symbolSet;
            // mSymbolSet must be assigned before this call, because the descriptor copies its
            // symbol set ID and the code point set reads its map.
            mFontDescriptor = makeFontDescriptor();
            mCodepoints = makeCodepointSet();
        }

        private PCLFontDescriptor makeFontDescriptor() throws IOException {
            final PCLFontDescriptor.Builder builder = new PCLFontDescriptor.Builder();
            builder.mDescriptorSize = 72;
            builder.mHeaderFormat = PCLFontHeaderFormat.TRUETYPE_SCALABLE;
            builder.mFontType = PCLFontType.UNBOUND_UNICODE;
            final HeaderTable head = mFont.getHeader();
            final HorizontalHeaderTable hhea = mFont.getHorizontalHeader();
            final PostScriptTable post = mFont.getPostScript();
            final OS2WindowsMetricsTable os2 = mFont.getOS2Windows();
            // Bit 0 of the OS/2 fsSelection field is the italic flag; all other bits are ignored
            // here.
            final PCLFontStyle.PCLFontPosture posture = ((os2.getFsSelection() & 1) == 0) ? PCLFontStyle.PCLFontPosture.UPRIGHT : PCLFontStyle.PCLFontPosture.ITALIC;
            // OS/2 width classes run from 1 to 9 with 5 as normal, so this centres them on zero:
            // class 3 gives -2 and class 7 gives 2.
            final int widthType = os2.getWidthClass() - 5;
            // Zero and negative width types map to codes 0 to 4, and positive ones to 6 or 7: -2
            // gives code 2, 0 gives 0, 1 gives 6, and 2 or more is capped at 7.
            final PCLFontStyle.PCLFontAppearanceWidth appearanceWidth = PCLFontStyle.PCLFontAppearanceWidth.fromCode(widthType <= 0 ? Math.min(4, -widthType) : Math.min(7, widthType + 5));
            builder.mStyle = new PCLFontStyle(posture, appearanceWidth, PCLFontStyle.PCLFontStructure.SOLID);
            builder.mBaselinePosition = 0;
            // Cell size is the font-wide bounding box from the head table, in font units.
            builder.mCellWidth = head.getXMax() - head.getXMin();
            builder.mCellHeight = head.getYMax() - head.getYMin();
            builder.mOrientation = PCLFontOrientation.PORTRAIT;
            builder.mSpacing = post.getIsFixedPitch() != 0 ? PCLFontSpacing.FIXED : PCLFontSpacing.PROPORTIONAL;
            builder.mSymbolSet = mSymbolSet.mSymbolSetID;
            // Pitch is the advance width of the space glyph, so building a descriptor already
            // fills the shared character cache with some entries.
            builder.mPitch = getCharacterDefinitionByUnicode(' ').getDeltaX();
            builder.mHeight = 0.0F;
            // x-height here, and cap height below, are the heights of the 'x' and 'M' glyph bounds
            // in font units.
            builder.mXHeight = getCharacterDefinitionByUnicode('x').getBoundingBox().height;
            builder.mWidthType = widthType;
            // Weight class 400 maps to 0 and each step of 100 moves one unit: 700 gives 3 and 300
            // gives -1.
            builder.mStrokeWeight = Math.round((os2.getWeightClass() - 400f) / 100);
            builder.mTypeface = mTypefaceNumber;
            builder.mSerifStyle = 0;
            builder.mQuality = PCLFontQuality.LETTER_QUALITY;
            builder.mPlacement = PCLFontPlacement.NORMAL;
            builder.mUnderlinePosition = post.getUnderlinePosition();
            builder.mUnderlineThickness = post.getUnderlineThickness();
            // Text height is the sum of ascender, descender and line gap as they are stored in
            // hhea.
            builder.mTextHeight = hhea.getAscender() + hhea.getDescender() + hhea.getLineGap();
            builder.mTextWidth = os2.getAverageCharWidth();
            builder.mFirstCode = 0;
            // The code range is fixed at 0 to 255, whatever the symbol set holds.
            builder.mLastCode = 0xFF;
            builder.mCapHeight = getCharacterDefinitionByUnicode('M').getBoundingBox().height;
            builder.mFontNumber = 0L;
            builder.mFontName = mFont.getNaming().getPostScriptName();
            // Scale factor is units per em, the unit in which all the metrics above are given.
            builder.mScaleFactor = head.getUnitsPerEm();
            builder.mFontScalingTechnology = PCLFontScalingTechnology.TRUETYPE;
            builder.mAdditionalData = null;
            return builder.build();
        }

        /**
         * Starts from every code point of the symbol set, in its map's iteration order. It drops
         * each one whose Unicode value the font's Unicode cmap maps to glyph 0, the TrueType
         * missing-glyph index, and returns the rest as a read-only set.
         */
        private Set<Integer> makeCodepointSet() throws IOException {
            final CmapLookup unicodeCmap = mFont.getUnicodeCmapLookup();
            // remove any present characters for which there isn't a glyph
            final Map<Integer, PCLSymbolSet.PCLSymbolSetItem> mapCodepointToItem = mSymbolSet.mMapCodepointToItem;
            final LinkedHashSet<Integer> codepoints = new LinkedHashSet<>(mapCodepointToItem.keySet());
            final Iterator<Integer> iterator = codepoints.iterator();
            while (iterator.hasNext()) {
                int symbolSetCodepoint = iterator.next();
                int unicodeCodepoint = mapCodepointToItem.get(symbolSetCodepoint).mUnicodeCodepoint;
                if (unicodeCmap.getGlyphId(unicodeCodepoint) == 0) {
                    // skip
                    iterator.remove();
                }
            }
            return Collections.unmodifiableSet(codepoints);
        }

        /**
         * Used by cloneLiveInstance to create a new binding that reuses the descriptor and code
         * point set already derived, without reading the font tables again.
         */
        private PCLPrinterFontBindingEmulation(PCLSymbolSet symbolSet, PCLFontDescriptor fontDescriptor, Set<Integer> codepoints) {
            this.mSymbolSet = symbolSet;
            this.mFontDescriptor = fontDescriptor;
            this.mCodepoints = codepoints;
        }

        @Override
        public PCLPrinterFontEmulation getUnboundFont() {
            return PCLPrinterFontEmulation.this;
        }

        @Override
        public PCLSymbolSet getSymbolSet() {
            return mSymbolSet;
        }

        @Override
        public PCLFont cloneLiveInstance() {
            // Each clone is a distinct object but shares the symbol set, descriptor and code point
            // set of this one.
            return new PCLPrinterFontBindingEmulation(mSymbolSet, mFontDescriptor, mCodepoints);
        }

        @Override
        public PCLFontDescriptor getFontDescriptor() {
            return mFontDescriptor;
        }

        @Override
        public Set<Integer> getCodepoints() {
            return mCodepoints;
        }

        @Override
        public PCLPrinterFontEmulationCharacterDefinition getCharacterDefinition(int codePoint) throws IOException {
            // Returns null for a code point absent from the symbol set. A code point present there
            // but without a glyph still resolves, to the definition of glyph 0.
            PCLSymbolSet.PCLSymbolSetItem symbolSetItem = mSymbolSet.mMapCodepointToItem.get(codePoint);
            return symbolSetItem == null ? null : getCharacterDefinitionByUnicode(symbolSetItem.mUnicodeCodepoint);
        }

        @Override
        public String toString() {
            return PCLPrinterFontEmulation.this.toString() + " + symbol set " + mSymbolSet.mName;
        }
    }

    /**
     * Cache of bindings per symbol set.
     */
    private final Map<PCLSymbolSet, PCLPrinterFontBindingEmulation> mBindings = new WeakHashMap<>();
    /**
     * Keyed by glyph ID, so all Unicode values that share a glyph share one definition, which
     * carries the Unicode value of the request that built it. The cache lives as long as this
     * emulation and is never cleared.
     */
    private final Map<Integer, PCLPrinterFontEmulationCharacterDefinition> mCharacterDefinitionCache = new LinkedHashMap<>();

    public PCLPrinterFontEmulation(TrueTypeFont font, int typefaceNumber) {
        mFont = font;
        mTypefaceNumber = typefaceNumber;
    }

    @Override
    public PCLPrinterFontBindingEmulation bind(final PCLSymbolSet symbolSet) throws IOException {
        // Bindings are created lazily, once per symbol set, and later calls return the same
        // instance while that key stays in the weak map.
        PCLPrinterFontBindingEmulation binding = mBindings.get(symbolSet);
        if (binding == null) {
            binding = new PCLPrinterFontBindingEmulation(symbolSet);
            mBindings.put(symbolSet, binding);
        }
        return binding;
    }

    public PCLPrinterFontEmulationCharacterDefinition getCharacterDefinitionByUnicode(int unicodeCodePoint) throws IOException {
        // Every code point without a mapping gets glyph 0, so all such code points meet at a
        // single cache entry.
        final int glyphID = mFont.getUnicodeCmapLookup().getGlyphId(unicodeCodePoint);
        PCLPrinterFontEmulationCharacterDefinition characterDefinition = mCharacterDefinitionCache.get(glyphID);
        if (characterDefinition == null) {
            characterDefinition = makeCharacterData(unicodeCodePoint, glyphID);
            mCharacterDefinitionCache.put(glyphID, characterDefinition);
        }
        return characterDefinition;
    }

    private PCLPrinterFontEmulationCharacterDefinition makeCharacterData(int unicodeCodePoint, int glyphID) throws IOException {
        // The advance width comes from hmtx for every glyph, whether or not it has an outline.
        final int deltaX = mFont.getHorizontalMetrics().getAdvanceWidth(glyphID);
        final PCLPrinterFontEmulationCharacterDefinition characterDefinition;
        // CFF-flavoured OpenType fonts have no glyf table, so their outlines come from the Type 2
        // charstrings in the CFF table instead.
        if (mFont instanceof OpenTypeFont && ((OpenTypeFont) mFont).isPostScript()) {
            final OpenTypeFont otfFont = (OpenTypeFont) mFont;
            Shape glyphShape = otfFont.getCFF().getFont().getType2CharString(glyphID).getPath();
            glyphShape = ShapeUtil.cloneWithCleanup(glyphShape);
            // These bounds are the integer rectangle enclosing the cleaned path, not a stored
            // bounding box.
            final Rectangle boundingBox = glyphShape.getBounds();
            characterDefinition = new PCLPrinterFontEmulationCharacterDefinition(unicodeCodePoint, glyphID, deltaX, boundingBox, glyphShape);
        } else {
            final GlyphData glyph = mFont.getGlyph().getGlyph(glyphID);
            // A glyph with no contours, such as a space, or with no glyph data at all, gets null
            // bounds and shape and keeps only its advance width.
            if (glyph != null && glyph.getNumberOfContours() != 0) {
                final BoundingBox fontBoxBoundingBox = glyph.getBoundingBox();
                // Each stored glyph bound is converted to int by truncation.
                final Rectangle boundingBox = new Rectangle((int) fontBoxBoundingBox.getLowerLeftX(), (int) fontBoxBoundingBox.getLowerLeftY(), (int) fontBoxBoundingBox.getWidth(), (int) fontBoxBoundingBox.getHeight());
                final Shape glyphShape = glyph.getPath();
                characterDefinition = new PCLPrinterFontEmulationCharacterDefinition(unicodeCodePoint, glyphID, deltaX, boundingBox, glyphShape);
            } else {
                characterDefinition = new PCLPrinterFontEmulationCharacterDefinition(unicodeCodePoint, glyphID, deltaX, null, null);
            }
        }
        return characterDefinition;
    }

    @Override
    public String toString() {
        try {
            return mFont.getName();
        } catch (IOException e) {
            throw new IllegalStateException("This should never happen.");
        }
    }

    /**
     * Immutable per-glyph data: the advance width and, for glyphs with an outline, their bounds
     * and shape in font units. Bounds and shape are both null for empty glyphs.
     */
    public static final class PCLPrinterFontEmulationCharacterDefinition implements PCLFont.PCLCharacterDefinition {

        private final int mUnicodeCodepoint;
        private final int mGlyphID;
        private final int mDeltaX;
        private final Rectangle mBoundingBox;
        private final Shape mGlyphShape;

        public PCLPrinterFontEmulationCharacterDefinition(int unicodeCodepoint, int glyphID, int deltaX, Rectangle boundingBox, Shape glyphShape) {
            mUnicodeCodepoint = unicodeCodepoint;
            mGlyphID = glyphID;
            mDeltaX = deltaX;
            mBoundingBox = boundingBox;
            mGlyphShape = glyphShape;
        }

        public int getUnicodeCodepoint() {
            return mUnicodeCodepoint;
        }

        public int getGlyphID() {
            return mGlyphID;
        }

        @Override
        public int getDeltaX() {
            return mDeltaX;
        }

        @Override
        public Rectangle getBoundingBox() {
            return mBoundingBox;
        }

        @Override
        public Shape getGlyphShape() {
            return mGlyphShape;
        }
    }
}
