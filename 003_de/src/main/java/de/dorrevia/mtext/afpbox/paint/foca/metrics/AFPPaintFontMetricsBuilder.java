/*
 * Turns the parsed FOCA font structured fields plus optional glyph data into one
 * AFPPaintFontMetrics per character rotation. Callers feed the parts through the setters and
 * addFontIndex, then call toPaintFontMetricsMap, which validates them and pairs the orientation,
 * position and font index records by position. The pattern technology in the Font Control decides
 * the source of per-character metrics: Laser/Matrix fonts take them from the Font Index, CID-keyed
 * fonts from scaled glyph data, and PFB fonts from the Font Index when vertical or from scaled
 * glyph data when horizontal.
 */
package de.dorrevia.mtext.afpbox.paint.foca.metrics;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl.FOCAPatternTechnologyIdentifier;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontNameMap;
import de.dorrevia.mtext.afpbox.foca.sf.FontNameMap.FNNTechnologyFormat;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup;
import de.dorrevia.mtext.afpbox.foca.sf.FontPosition;
import de.dorrevia.mtext.afpbox.foca.sf.FontPosition.FNPRepeatingGroup;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.AFPGlyphData;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.AFPGlyphData.AFPGlyphDataWithMetrics;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics.AFPPaintCharacterMetrics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class AFPPaintFontMetricsBuilder
{
    private static final Log log = LogFactory.getLog(AFPPaintFontMetricsBuilder.class);

    /**
     * Set once; its pattern technology picks the metrics path, and its metric units and FNI
     * repeating group length feed every orientation.
     */
    private FontControl mFontControl = null;
    /**
     * Kept in call order of addFontIndex, because the FNI number in each FNO repeating group is
     * used as an index into this list.
     */
    private List<FontIndex> mFontIndexes = new ArrayList<>();
    private FontNameMap mFontNameMap = null;
    private FontOrientation mFontOrientation = null;
    private FontPosition mFontPosition = null;
    /**
     * Only required when the pattern technology is not LASER_MATRIX; supplies per-glyph metrics
     * and, for CID-keyed fonts, the set of glyph IDs.
     */
    private AFPGlyphDataWithMetrics mGlyphDataWithMetrics = null;

    /**
     * Accepts only the AFPGlyphDataWithMetrics subtype; any other class, and a second call, raise
     * AFPDataException. Passing null also fails the instanceof test and throws.
     */
    public void setGlyphData(AFPGlyphData glyphData) throws AFPException
    {
        if (mGlyphDataWithMetrics != null)
            throw new AFPDataException("GlyphData can be set only once.");

        if (glyphData instanceof AFPGlyphData.AFPGlyphDataWithMetrics)
            mGlyphDataWithMetrics = (AFPGlyphDataWithMetrics)glyphData;
        else
            throw new AFPDataException(String.format("Invalid glyph data class, requires %s.", AFPGlyphData.AFPGlyphDataWithMetrics.class));
    }

    /**
     * A second call throws even if the first value was null, because the check looks at the stored
     * field, so null effectively leaves the slot open.
     */
    public void setFontControl(FontControl fontControl) throws AFPException
    {
        if (mFontControl != null)
            throw new AFPDataException("Font Control can be set only once.");
        mFontControl = fontControl;
    }

    /**
     * No duplicate check; each call appends, and the position in the list becomes the FNI number
     * that FNO repeating groups refer to.
     */
    public void addFontIndex(FontIndex fontIndex)
    {
        mFontIndexes.add(fontIndex);
    }

    public void setFontNameMap(FontNameMap fontNameMap) throws AFPException
    {
        if (mFontNameMap != null)
            throw new AFPDataException("Font Name Map can be set only once.");
        mFontNameMap = fontNameMap;
    }

    public void setFontOrientation(FontOrientation fontOrientation) throws AFPException
    {
        if (mFontOrientation != null)
            throw new AFPDataException("Font Orientation can be set only once.");
        mFontOrientation = fontOrientation;
    }

    public void setFontPosition(FontPosition fontPosition) throws AFPException
    {
        if (mFontPosition != null)
            throw new AFPDataException("Font Position can be set only once.");
        mFontPosition = fontPosition;
    }

    /**
     * Validates the collected parts, then builds a map keyed by character rotation in FNO order;
     * if two FNO groups share a rotation, the later one replaces the earlier entry.
     */
    public Map<AFPRotation, AFPPaintFontMetrics> toPaintFontMetricsMap() throws AFPException
    {
        if (mFontControl == null)
            throw new AFPDataException("Missing Font Control.");
        // Glyph data is needed for PFB and CID-keyed fonts, since their horizontal metrics are
        // derived from it.
        if (mFontControl.mPatternTechnologyIdentifier != FontControl.FOCAPatternTechnologyIdentifier.LASER_MATRIX &&
                mGlyphDataWithMetrics == null)
            throw new AFPMissingGlyphDataException();
        if (mFontOrientation == null)
            throw new AFPDataException("Missing Font Orientation.");
        if (mFontPosition == null)
            throw new AFPDataException("Missing Font Position.");

        int numOrientations = mFontOrientation.mRepeatingGroups.size();
        // The counts must line up one to one: for example 2 FNO groups need exactly 2 FNP groups
        // and 2 added font indexes, otherwise the positional pairing below would misalign.
        if (numOrientations > 4)
            throw new AFPDataException("Maximum allowed number font orientations is 4.");
        else if (numOrientations != mFontPosition.mRepeatingGroups.size() || numOrientations != mFontIndexes.size())
            throw new AFPDataException("Number of defined font orientations mismatch.");

        FOCAPatternTechnologyIdentifier patternTechnologyIdentifier = mFontControl.mPatternTechnologyIdentifier;
        // Built once here and shared by all orientations; only PFB fonts use it, so other
        // technologies get null.
        Map<String, Object> mapCharacterGIDToGlyphID = patternTechnologyIdentifier == FOCAPatternTechnologyIdentifier.PFB ?
            makeMapCharacterGIDToGlyphIDPFB()
            : null;

        Map<AFPRotation, AFPPaintFontMetrics> result = new LinkedHashMap<>();
        for(int i = 0; i < numOrientations; ++i)
        {
            FNORepeatingGroup fnoRepeatingGroup = mFontOrientation.mRepeatingGroups.get(i);
            // The i-th FNP group is assumed to describe the same orientation as the i-th FNO
            // group.
            FNPRepeatingGroup fnpRepeatingGroup = mFontPosition.mRepeatingGroups.get(i);
            int fontIndexNumber = FontOrientation.FNOOrientationControlFlags.getFNINumber(fnoRepeatingGroup.mOrientationControlFlags);
            // The FNI number comes from the orientation flags, not from i, so two orientations may
            // share one font index.
            FontIndex fontIndex = mFontIndexes.get(fontIndexNumber);

            Map<String, AFPPaintCharacterMetrics> characters = makeCharactersMetrics(fnoRepeatingGroup, fontIndex, mapCharacterGIDToGlyphID);

            AFPPaintFontMetrics metrics = new AFPPaintFontMetrics();
            metrics.mMetricUnitBaseX = mFontControl.mMetricUnitBaseX;
            metrics.mMetricUnitBaseY = mFontControl.mMetricUnitBaseY;
            metrics.mMetricUnitsPerUnitBaseX = mFontControl.mMetricUnitsPerUnitBaseX;
            metrics.mMetricUnitsPerUnitBaseY = mFontControl.mMetricUnitsPerUnitBaseY;
            metrics.mOrientationControlFlags = fnoRepeatingGroup.mOrientationControlFlags;
            metrics.mSpaceCharacterIncrement = fnoRepeatingGroup.mSpaceCharacterIncrement;
            metrics.mCapitalMHeight = fnpRepeatingGroup.mCapitalMHeight;
            metrics.mLowercaseHeight = fnpRepeatingGroup.mLowercaseHeight;
            metrics.mUnderscorePosition = fnpRepeatingGroup.mUnderscorePosition;
            metrics.mUnderscoreWidth = fnpRepeatingGroup.mUnderscoreWidth;
            metrics.mCharacters = characters;

            // Font-wide values come from the Font Control and the FNO/FNP groups, per-character
            // values from makeCharactersMetrics.
            result.put(fnoRepeatingGroup.mCharacterRotation, metrics);
        }
        return result;
    }

    /*
     The FOCA Font Index references PFB characters by their character GIDs.
     The mapping character GID to glyph ID (character name) is built on top of the Font Name Map.
     */
    private Map<String, Object> makeMapCharacterGIDToGlyphIDPFB() throws AFPException
    {
        // Only reached for PFB fonts; a PFB font without a Font Name Map cannot resolve its
        // character GIDs and fails here.
        if (mFontNameMap == null)
            throw new AFPDataException("Missing Font Name Map.");

        FNNTechnologyFormat technologyFormat = mFontNameMap.mTechnologyFormat;
        if (technologyFormat != FNNTechnologyFormat.ASCII_CHARACTER_NAME)
        {
            throw new AFPDataException(String.format("Invalid technology format %s, expected %s.",
                    technologyFormat,
                    FNNTechnologyFormat.ASCII_CHARACTER_NAME));
        }

        Map<String, Object> result = new LinkedHashMap<>();
        // GIDs and names are paired by array position; a repeated GID is logged and the later name
        // wins.
        for(int i = 0; i < mFontNameMap.mCharacterGIDs.length; ++i)
        {
            String characterGID = mFontNameMap.mCharacterGIDs[i];
            assertUniqueKey(result, characterGID);
            result.put(characterGID, mFontNameMap.mCharacterNames[i]);
        }
        return result;
    }

    /**
     * Dispatches on the pattern technology already checked in toPaintFontMetricsMap; the default
     * branch rejects any other technology value.
     */
    private Map<String, AFPPaintCharacterMetrics> makeCharactersMetrics(FNORepeatingGroup fnoRepeatingGroup, FontIndex fontIndex, Map<String, Object> mapCharacterGIDToGlyphID) throws AFPException
    {
        switch (mFontControl.mPatternTechnologyIdentifier)
        {
            case LASER_MATRIX: return makeCharactersMetricsLaserMatrix(fnoRepeatingGroup, fontIndex);
            case CID_KEYED_FONT: return makeCharactersMetricsCIDKeyedFont(fnoRepeatingGroup, fontIndex);
            case PFB: return makeCharactersMetricsPFB(fnoRepeatingGroup, fontIndex, mapCharacterGIDToGlyphID);
            default: throw new AFPDataException(String.format("Unsupported font pattern technology %s.", mFontControl.mPatternTechnologyIdentifier));
        }
    }

    /**
     * Laser/Matrix metrics come only from the Font Index, so glyph data is never consulted and the
     * glyph ID is the FNM index.
     */
    private Map<String, AFPPaintCharacterMetrics> makeCharactersMetricsLaserMatrix(FNORepeatingGroup fnoRepeatingGroup, FontIndex fontIndex) throws AFPException
    {
        boolean isUniformCharacterIncrement = FontOrientation.FNOOrientationControlFlags.isUniformCharacterIncrement(fnoRepeatingGroup.mOrientationControlFlags);

        if (mFontControl.mFNIRepeatingGroupLength < 28) // Laser/Matrix fonts use length >= 28
            throw new AFPDataException("FNI repeating group length must be X'1c' for raster fonts.");

        Map<String, AFPPaintCharacterMetrics> result = new LinkedHashMap<>();
        for (FontIndex.FNIRepeatingGroup fniRepeatingGroup : fontIndex.mRepeatingGroups)
        {
            // Logged only; a repeated character GID keeps going and its later entry replaces the
            // earlier one in the map.
            assertUniqueKey(result, fniRepeatingGroup.mCharacterGID);
            AFPPaintCharacterMetrics characterMetrics = new AFPPaintCharacterMetrics();
            characterMetrics.mGlyphID = fniRepeatingGroup.mFNMIndex;
            // With the uniform increment flag set, each character gets the FNO maximum increment
            // instead of its own FNI value.
            characterMetrics.mCharacterIncrement = isUniformCharacterIncrement ?
                    fnoRepeatingGroup.mMaxCharacterIncrement
                    : fniRepeatingGroup.mCharacterIncrement;

            finishCharacterMetricsFromFNI(characterMetrics, fnoRepeatingGroup, fniRepeatingGroup);
            result.put(fniRepeatingGroup.mCharacterGID, characterMetrics);
        }
        return result;
    }

    /**
     * Vertical rotations read metrics from the FNI; horizontal rotations scale the glyph data
     * metrics into AFP units.
     */
    private Map<String, AFPPaintCharacterMetrics> makeCharactersMetricsPFB(FNORepeatingGroup fnoRepeatingGroup, FontIndex fontIndex, Map<String, Object> mapCharacterGIDToGlyphID) throws AFPException
    {
        boolean isUniformCharacterIncrement = FontOrientation.FNOOrientationControlFlags.isUniformCharacterIncrement(fnoRepeatingGroup.mOrientationControlFlags);
        boolean isVertical =
                Objects.equals(fnoRepeatingGroup.mCharacterRotation, AFPRotation.ROTATION_90) ||
                        Objects.equals(fnoRepeatingGroup.mCharacterRotation, AFPRotation.ROTATION_270);

        // The scale is only used on the horizontal path, so 0 is a placeholder that is never
        // applied to any value.
        double horizontalGlyphDataScale = isVertical ? 0d : determineGlyphDataToAFPScale(fontIndex, mapCharacterGIDToGlyphID);

        Map<String, AFPPaintCharacterMetrics> result = new LinkedHashMap<>();
        for (FontIndex.FNIRepeatingGroup fniRepeatingGroup : fontIndex.mRepeatingGroups)
        {
            AFPPaintCharacterMetrics characterMetrics = new AFPPaintCharacterMetrics();
            // The glyph ID is the character name looked up from the Font Name Map by character
            // GID; a GID not in that map yields null.
            characterMetrics.mGlyphID = mapCharacterGIDToGlyphID != null ?
                    mapCharacterGIDToGlyphID.get(fniRepeatingGroup.mCharacterGID)
                    : null;
            // For horizontal rotations this value is replaced by the scaled glyph data increment
            // in finishCharacterMetricsFromGlyphData, so it only survives on the vertical path.
            characterMetrics.mCharacterIncrement = isUniformCharacterIncrement ?
                    fnoRepeatingGroup.mMaxCharacterIncrement
                    : fniRepeatingGroup.mCharacterIncrement;

            if (isVertical)
            {
                // Vertical metrics are taken from the FNI, which then needs the full length of 28
                if (mFontControl.mFNIRepeatingGroupLength < 28)
                    throw new AFPDataException("FNI repeating group length must be X'1c' for rotated PFB fonts.");

                finishCharacterMetricsFromFNI(characterMetrics, fnoRepeatingGroup, fniRepeatingGroup);
            }
            else
                finishCharacterMetricsFromGlyphData(characterMetrics, fnoRepeatingGroup, horizontalGlyphDataScale);

            result.put(fniRepeatingGroup.mCharacterGID, characterMetrics);
        }
        return result;
    }

    /**
     * CID-keyed fonts cover the glyph IDs listed by the glyph data rather than the Font Index
     * entries, and support only 0 and 180 degree rotations.
     */
    private Map<String, AFPPaintCharacterMetrics> makeCharactersMetricsCIDKeyedFont(FNORepeatingGroup fnoRepeatingGroup, FontIndex fontIndex) throws AFPException
    {
        boolean isVertical =
                Objects.equals(fnoRepeatingGroup.mCharacterRotation, AFPRotation.ROTATION_90) ||
                        Objects.equals(fnoRepeatingGroup.mCharacterRotation, AFPRotation.ROTATION_270);
        if (isVertical)
            throw new AFPDataException("Rotated CID fonts are not supported.");

        // Without a GID map the scale is computed from average increments, since Font Index
        // entries cannot be matched to individual glyphs here.
        double horizontalGlyphDataScale = determineGlyphDataToAFPScale(fontIndex, null);

        Map<String, AFPPaintCharacterMetrics> result = new LinkedHashMap<>();
        for (Object glyphID : mGlyphDataWithMetrics.getGlyphIDs())
        {
            AFPPaintCharacterMetrics characterMetrics = new AFPPaintCharacterMetrics();
            characterMetrics.mGlyphID = glyphID;

            finishCharacterMetricsFromGlyphData(characterMetrics, fnoRepeatingGroup, horizontalGlyphDataScale);
            // Glyph IDs are cast to String to serve as map keys, so CID glyph data must supply
            // String IDs or a ClassCastException results.
            result.put((String)glyphID, characterMetrics);
        }
        return result;
    }

    /**
     * Returns the factor that converts glyph data units into AFP metric units, based on character
     * increments.
     */
    private double determineGlyphDataToAFPScale(FontIndex fontIndex, Map<String, Object> mapCharacterGIDToGlyphID) throws AFPException
    {
        // Sum up the character increments of the AFP font index and of the glyph data
        int afpIncrement = 0;
        int glyphDataIncrement = 0;
        // Per-character path: sums only the characters present in the Font Index. Example: FNI
        // increments 500 and 600 (total 1100) against glyph increments 1000 and 1200 (total 2200)
        // give a scale of 0.5.
        if (mapCharacterGIDToGlyphID != null)
        {
            for (FontIndex.FNIRepeatingGroup fniRepeatingGroup : fontIndex.mRepeatingGroups)
            {
                Object glyphID = mapCharacterGIDToGlyphID.get(fniRepeatingGroup.mCharacterGID);
                AFPPaintCharacterMetrics metricsFromGlyphData = mGlyphDataWithMetrics.getCharacterMetrics(glyphID);
                afpIncrement += fniRepeatingGroup.mCharacterIncrement;
                glyphDataIncrement += metricsFromGlyphData.mCharacterIncrement;
            }
            // Division is in double, so a glyph increment total of 0 yields Infinity or NaN rather
            // than an exception.
            return ((double)afpIncrement) / glyphDataIncrement;
        }

        // Average path: mean FNI increment divided by mean glyph data increment. Example: 3 FNI
        // entries totalling 1800 (mean 600) and 2 glyphs totalling 2400 (mean 1200) give 0.5.
        for (FontIndex.FNIRepeatingGroup fniRepeatingGroup : fontIndex.mRepeatingGroups)
            afpIncrement += fniRepeatingGroup.mCharacterIncrement;
        for (Object glyphID : mGlyphDataWithMetrics.getGlyphIDs())
            glyphDataIncrement += mGlyphDataWithMetrics.getCharacterMetrics(glyphID).mCharacterIncrement;
        return ((double)afpIncrement) / fontIndex.mRepeatingGroups.size() / (((double)glyphDataIncrement) / mGlyphDataWithMetrics.getGlyphIDs().size());
    }

    /**
     * Copies vertical-capable metrics straight from the FNI; it leaves the glyph ID and character
     * increment as set by the caller.
     */
    private static void finishCharacterMetricsFromFNI(AFPPaintCharacterMetrics characterMetrics, FNORepeatingGroup fnoRepeatingGroup, FontIndex.FNIRepeatingGroup fniRepeatingGroup)
    {
        boolean isUniformASpace = FontOrientation.FNOOrientationControlFlags.isUniformASpace(fnoRepeatingGroup.mOrientationControlFlags);
        boolean isUniformBaselineOffset = FontOrientation.FNOOrientationControlFlags.isUniformBaselineOffset(fnoRepeatingGroup.mOrientationControlFlags);

        characterMetrics.mAscenderHeight = fniRepeatingGroup.mAscenderHeight;
        characterMetrics.mDescenderDepth = fniRepeatingGroup.mDescenderDepth;
        // Uniform A-space uses the FNO minimum A-space, while uniform baseline offset uses the FNO
        // maximum baseline offset.
        characterMetrics.mASpace = isUniformASpace ? fnoRepeatingGroup.mMinASpace : fniRepeatingGroup.mASpace;
        characterMetrics.mBSpace = fniRepeatingGroup.mBSpace;
        characterMetrics.mCSpace = fniRepeatingGroup.mCSpace;
        characterMetrics.mBaselineOffset = isUniformBaselineOffset ? fnoRepeatingGroup.mMaxBaselineOffset : fniRepeatingGroup.mBaselineOffset;
    }

    /**
     * Scales one glyph's metrics by the given factor and rounds each to the nearest int; the glyph
     * ID must already be set on characterMetrics.
     */
    private void finishCharacterMetricsFromGlyphData(AFPPaintCharacterMetrics characterMetrics, FNORepeatingGroup fnoRepeatingGroup, double scale) throws AFPException
    {
        Object glyphID = characterMetrics.mGlyphID;
        AFPPaintCharacterMetrics metricsFromGlyphData = mGlyphDataWithMetrics.getCharacterMetrics(glyphID);

        if (Objects.equals(fnoRepeatingGroup.mCharacterRotation, AFPRotation.ROTATION_0))
        {
            // Example at scale 0.5: glyph ascender 701 becomes Math.round(350.5) = 351, and the
            // baseline offset is then set equal to that ascender height.
            characterMetrics.mCharacterIncrement = (int)Math.round(metricsFromGlyphData.mCharacterIncrement * scale);
            characterMetrics.mAscenderHeight = (int)Math.round(metricsFromGlyphData.mAscenderHeight * scale);
            characterMetrics.mDescenderDepth = (int)Math.round(metricsFromGlyphData.mDescenderDepth * scale);
            characterMetrics.mASpace = (int)Math.round(metricsFromGlyphData.mASpace * scale);
            characterMetrics.mBSpace = (int)Math.round(metricsFromGlyphData.mBSpace * scale);
            characterMetrics.mCSpace = (int)Math.round(metricsFromGlyphData.mCSpace * scale);
            characterMetrics.mBaselineOffset = characterMetrics.mAscenderHeight;
        }
        else if (Objects.equals(fnoRepeatingGroup.mCharacterRotation, AFPRotation.ROTATION_180))
        {
            characterMetrics.mCharacterIncrement = (int)Math.round(metricsFromGlyphData.mCharacterIncrement * scale);
            // At 180 degrees the glyph is upside down, so ascender and descender swap and the
            // A-space and C-space swap; the B-space and increment stay as scaled.
            characterMetrics.mAscenderHeight = (int)Math.round(metricsFromGlyphData.mDescenderDepth * scale);
            characterMetrics.mDescenderDepth = (int)Math.round(metricsFromGlyphData.mAscenderHeight * scale);
            characterMetrics.mASpace = (int)Math.round(metricsFromGlyphData.mCSpace  * scale);
            characterMetrics.mBSpace = (int)Math.round(metricsFromGlyphData.mBSpace * scale);
            characterMetrics.mCSpace = (int)Math.round(metricsFromGlyphData.mASpace * scale);
            characterMetrics.mBaselineOffset = characterMetrics.mAscenderHeight;
        }
        else if (
                Objects.equals(fnoRepeatingGroup.mCharacterRotation, AFPRotation.ROTATION_90) ||
                        Objects.equals(fnoRepeatingGroup.mCharacterRotation, AFPRotation.ROTATION_270))
        {
            // Not reachable from the callers in this class, since PFB routes vertical rotations to
            // the FNI path and CID-keyed fonts reject them first.
            throw new IllegalStateException("Vertical character metrics cannot be read from glyph data.");
        }
        else
            throw new AFPDataException(String.format("Invalid rotation %s in FNO repeating group.", fnoRepeatingGroup.mCharacterRotation));
    }

    /**
     * Only logs a repeated key and never throws; it must run before the put so the check sees the
     * earlier entry.
     */
    private static void assertUniqueKey(Map<String, ?> map, String characterGID)
    {
        if (map.containsKey(characterGID))
            log.info(String.format("Found non-unique CPI repeating group for character GID %s.", FormatUtil.formatString(characterGID)));
    }

    /**
     * Thrown by toPaintFontMetricsMap when a non-Laser/Matrix font has no glyph data, so callers
     * can tell this case apart from other AFPDataException failures by its type.
     */
    public static final class AFPMissingGlyphDataException extends AFPException
    {
    }
}
