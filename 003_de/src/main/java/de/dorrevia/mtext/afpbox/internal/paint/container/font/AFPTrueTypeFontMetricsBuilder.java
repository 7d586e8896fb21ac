/*
 * Builds AFP paint font metrics from a TrueType font, using its Microsoft/Unicode cmap, horizontal
 * metrics, glyph outlines, PostScript table and horizontal header. The constructor finds that cmap
 * and fills per-glyph arrays for code points, advance widths and glyph data. toPaintFontMetricsMap
 * then reads those arrays to give font-wide values and one character entry per glyph. Every value
 * stays in font design units, with units-per-em as the unit base. A font with no matching cmap
 * fails in the constructor, so no builder exists for it.
 */
package de.dorrevia.mtext.afpbox.internal.paint.container.font;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.util.BoundingBox;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry;
import de.dorrevia.mtext.afpbox.foca.codepage.CharacterGIDRegistry.CharacterGIDEntry;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics.AFPPaintCharacterMetrics;
import de.dorrevia.mtext.afpbox.triplets.parsed.DataObjectFontDescriptorTriplet;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AFPTrueTypeFontMetricsBuilder
{
    /**
     * Code points looked up in the cmap for the space increment, the capital M height and the
     * lowercase (x) height.
     */
    private static final int UNICODE_CODE_POINT_SPACE = 0x20;
    private static final int UNICODE_CODE_POINT_M = 0x4d;
    private static final int UNICODE_CODE_POINT_LOWERCASE_X = 0x78;
    
    /**
     * The three arrays below are indexed by glyph index and filled once in the constructor; the
     * getters treat index 0 and out-of-range indexes as absent.
     */
    private final TrueTypeFont mTrueTypeFont;
    private CmapSubtable mCmap;
    private int[] mUnicodeCodePoints;
    private int[] mAdvanceWidths;
    private GlyphData[] mGlyphs;

    public AFPTrueTypeFontMetricsBuilder(TrueTypeFont trueTypeFont) throws IOException
    {
        mTrueTypeFont = trueTypeFont;

        // Runs first because the code-point array below is filled from this cmap; an
        // AFPDataException here ends construction.
        mCmap = extractMicrosoftUnicodeCMAP(mTrueTypeFont);
        
        // array with the corresponding Unicode code point for each glyph
        // index, 0 for glyphs without one
        int numberOfGlyphs = mTrueTypeFont.getNumberOfGlyphs();
        mUnicodeCodePoints = new int[numberOfGlyphs];
        for (int glyphIndex = 0; glyphIndex < numberOfGlyphs; glyphIndex++)
        {
            // A glyph with no code point in the cmap gets null here, stored as 0, so all unmapped
            // glyphs share code point 0.
            Integer characterCode = mCmap.getCharacterCode(glyphIndex);
            mUnicodeCodePoints[glyphIndex] = characterCode != null ? characterCode : 0;
        }

        HorizontalMetricsTable horizontalMetricsTable = mTrueTypeFont.getHorizontalMetrics();
        
        // array with the advance width for each glyph index
        mAdvanceWidths = new int[numberOfGlyphs];
        for (int glyphIndex = 0; glyphIndex < numberOfGlyphs; glyphIndex++)
        {
            mAdvanceWidths[glyphIndex] = horizontalMetricsTable.getAdvanceWidth(glyphIndex);
        }

        // array with the glyph data for each glyph index
        mGlyphs = mTrueTypeFont.getGlyph().getGlyphs();
    }

    /**
     * Only one metrics set is produced, keyed to ROTATION_0. The result map is immutable.
     */
    public Map<AFPRotation, AFPPaintFontMetrics> toPaintFontMetricsMap() throws IOException
    {
        HorizontalHeaderTable horizontalHeaderTable = mTrueTypeFont.getHorizontalHeader();
        PostScriptTable postScriptTable = mTrueTypeFont.getPostScript();

        AFPPaintFontMetrics afpPaintFontMetrics = new AFPPaintFontMetrics();
        afpPaintFontMetrics.mMetricUnitBaseX = UnitBase.LOGICAL;
        afpPaintFontMetrics.mMetricUnitBaseY = UnitBase.LOGICAL;
        // Both axes use the em size as units per logical base, so a font with 2048 units per em
        // gives 2048 metric units per base.
        afpPaintFontMetrics.mMetricUnitsPerUnitBaseX = mTrueTypeFont.getHeader().getUnitsPerEm();
        afpPaintFontMetrics.mMetricUnitsPerUnitBaseY = mTrueTypeFont.getHeader().getUnitsPerEm();
        afpPaintFontMetrics.mOrientationControlFlags = 0;
        
        // getGlyphId gives 0 for an unmapped code point, and getAdvanceWidth turns glyph 0 into an
        // increment of 0.
        afpPaintFontMetrics.mSpaceCharacterIncrement = getAdvanceWidth(mCmap.getGlyphId(UNICODE_CODE_POINT_SPACE));

        int capitalMIndex = mCmap.getGlyphId(UNICODE_CODE_POINT_M);
        GlyphData glyphDataM = getGlyphData(capitalMIndex);
        // The height is the glyph's yMax, or null when the glyph is missing or the index is 0.
        afpPaintFontMetrics.mCapitalMHeight = glyphDataM != null ? Integer.valueOf(glyphDataM.getYMaximum()) : null;
        
        int lowercaseXIndex = mCmap.getGlyphId(UNICODE_CODE_POINT_LOWERCASE_X);
        GlyphData glyphDataLowercaseX = getGlyphData(lowercaseXIndex);
        afpPaintFontMetrics.mLowercaseHeight = glyphDataLowercaseX != null ? Integer.valueOf(glyphDataLowercaseX.getYMaximum()) : null;
        
        // The sign is flipped so that a PostScript position of -150 (below the baseline) becomes
        // 150.
        afpPaintFontMetrics.mUnderscorePosition = -postScriptTable.getUnderlinePosition();
        afpPaintFontMetrics.mUnderscoreWidth = postScriptTable.getUnderlineThickness();
        // The hhea descender is negative, so with line gap 90, ascender 1854 and descender -434
        // this gives 90 + (1854 + 434) = 2378.
        afpPaintFontMetrics.mDefaultBaselineIncrement = horizontalHeaderTable.getLineGap()
                                                        + (horizontalHeaderTable.getAscender() - horizontalHeaderTable.getDescender());

        afpPaintFontMetrics.mCharacters = makeCharacterMetrics();

        return Collections.singletonMap(AFPRotation.ROTATION_0, afpPaintFontMetrics);
    }

    /**
     * Walks glyphs in index order and keys each entry by the registry's character GID for the
     * glyph's code point. Glyphs that share a code point, such as the unmapped ones at 0, map to
     * one key. A later glyph replaces the earlier value but keeps the first insertion position.
     */
    private LinkedHashMap<String, AFPPaintCharacterMetrics> makeCharacterMetrics()
    {
        LinkedHashMap<String, AFPPaintCharacterMetrics> result = new LinkedHashMap<>();
        for (int glyphIndex = 0; glyphIndex < mUnicodeCodePoints.length; glyphIndex++)
        {
            int unicodeCodePoint = mUnicodeCodePoints[glyphIndex];

            CharacterGIDEntry gidEntry = CharacterGIDRegistry.INSTANCE.getEntryByUnicodeCodePoint(unicodeCodePoint);
            
            int characterAdvance = getAdvanceWidth(glyphIndex);

            GlyphData glyphData = getGlyphData(glyphIndex);
            BoundingBox boundingBox = glyphData != null ? glyphData.getBoundingBox() : null;
            // Glyphs with no bounding box, including glyph 0, keep only their advance and get
            // zeros for every other value.
            if (boundingBox != null)
            {
                // With box (50, -200)-(550, 700) and advance 600: ascender 700, descender 200,
                // A-space 50, B-space 500, C-space 50.
                int ascenderHeight = Math.round(boundingBox.getUpperRightY());
                int descenderDepth = Math.round(-boundingBox.getLowerLeftY());
                int aSpace = Math.round(boundingBox.getLowerLeftX());
                int bSpace = Math.round(boundingBox.getUpperRightX() - aSpace);
                // Negative when the outline runs past the advance width.
                int cSpace = Math.round(characterAdvance - boundingBox.getUpperRightX());

                result.put(gidEntry.mCharacterGID, new AFPPaintCharacterMetrics(Integer.valueOf(glyphIndex),
                                                                                characterAdvance,
                                                                                ascenderHeight,
                                                                                descenderDepth,
                                                                                aSpace,
                                                                                bSpace,
                                                                                cSpace,
                                                                                0));
            }
            else
            {
                result.put(gidEntry.mCharacterGID, new AFPPaintCharacterMetrics(Integer.valueOf(glyphIndex),
                                                                                characterAdvance,
                                                                                0,
                                                                                0,
                                                                                0,
                                                                                0,
                                                                                0,
                                                                                0));
            }
        }
        return result;
    }

    private int getAdvanceWidth(int glyphIndex)
    {
        // Index 0 is excluded as well as indexes past the end, so glyph 0 always reports width 0.
        return glyphIndex > 0 && glyphIndex < mAdvanceWidths.length ? mAdvanceWidths[glyphIndex] : 0;
    }

    private GlyphData getGlyphData(int glyphIndex)
    {
        return glyphIndex > 0 && glyphIndex < mGlyphs.length ? mGlyphs[glyphIndex] : null;
    }

    /**
     * Returns the first subtable whose platform is Microsoft and whose encoding is Unicode, in
     * cmap order. It throws AFPDataException if none matches.
     */
    private static CmapSubtable extractMicrosoftUnicodeCMAP(TrueTypeFont trueTypeFont) throws IOException
    {
        CmapTable cmapTable = trueTypeFont.getCmap();
        for (CmapSubtable cmap : cmapTable.getCmaps())
        {
            if (cmap.getPlatformId() == DataObjectFontDescriptorTriplet.EncodingEnvironments.MICROSOFT
                && cmap.getPlatformEncodingId() == DataObjectFontDescriptorTriplet.EncodingIDs.UNICODE)
            {
                return cmap;
            }
        }
        throw new AFPDataException("Missing CMAP table for Microsoft/Unicode encoding.");
    }
}
