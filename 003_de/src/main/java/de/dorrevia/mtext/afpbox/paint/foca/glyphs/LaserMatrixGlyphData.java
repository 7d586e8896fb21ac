package de.dorrevia.mtext.afpbox.paint.foca.glyphs;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatterns;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.math.ArithmeticSequence;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Glyph data derived from laser matrix data.
 */
final class LaserMatrixGlyphData implements AFPGlyphData
{
    /**
     * The list position is the glyph index, i.e. the position of the repeating group in the
     * pattern map.
     */
    private final List<RunLengthEncodedImage> mGlyphs;

    /**
     * Cache of the normalized glyph shapes by glyph index.
     */
    private final Map<Integer, Shape> mGlyphShapes;

    /**
     * @param fontControl
     * @param fontPatternsMap
     *            the pattern map describing each glyph's character box and pattern data offset
     * @param fontPatternsStructuredFields
     *            the structured fields containing the pattern data
     * @param fontMetricsMap
     * @throws AFPException
     */
    public LaserMatrixGlyphData(final FontControl fontControl, final FontPatternsMap fontPatternsMap, final List<FontPatterns> fontPatternsStructuredFields,
            final Map<AFPRotation, AFPPaintFontMetrics> fontMetricsMap) throws AFPException
    {
        super();

        this.mGlyphShapes = new HashMap<>();

        // (1) concatenate pattern data
        final ChunkedByteArray data = new ChunkedByteArray();
        // Pattern data offsets refer to the concatenation of all structured fields in list order,
        // not to a single field.
        for (int j = 0; j < fontPatternsStructuredFields.size(); j++)
            data.addChunk(fontPatternsStructuredFields.get(j).mPatternData);

        // (2) create the metrics dimension LUT
        final Map<Integer, Dimension> metricsDimensionLUT = makeMetricsDimensionLUT(fontMetricsMap);

        // (3) create the glyphs 
        this.mGlyphs = new ArrayList<>();
        // Integer glyph ID; it must match the mGlyphID values used as keys in the metrics LUT.
        int glyphIndex = 0;
        for (final FontPatternsMap.FNMRepeatingGroup repeatingGroup : fontPatternsMap.mRepeatingGroups)
        {
            // Box dimensions are stored minus one. For example, a stored 15 means 16 pixels.
            final int patternWidth = (repeatingGroup.mCharacterBoxWidth + 1); // should correspond to the metrics's bounding box width
            final int height = (repeatingGroup.mCharacterBoxHeight + 1); // should correspond to the metrics's bounding box height

            // Only the decoded image width is corrected; the row stride below still follows
            // patternWidth so rows stay byte-aligned.
            final int correctedWidth = estimateWidthFromMetrics(metricsDimensionLUT, glyphIndex, patternWidth, height);

            // Rows are padded to whole bytes. Example: width 10 gives a stride of 2 bytes, and
            // height 20 gives a length of 40.
            final int scanlineStride = ((patternWidth + 7) >>> 3);
            final int length = scanlineStride * height;
            // The offset is given in alignment units; multiplying by the unit size yields a byte
            // offset into the concatenated data.
            final int offsetBytes = fontControl.mPatternDataAlignment.mAlignmentSize * repeatingGroup.mPatternDataOffset;
            // Out-of-range pattern data fails here, before any bytes are sliced.
            if ((offsetBytes + length) > data.length())
                throw new AFPDataException(String.format("Invalid Laser Matrix Data for character %s: Invalid pattern data offset.", glyphIndex));

            final byte[] glyphData = data.getBytes(offsetBytes, length);
            // correctedWidth is at most patternWidth, so each row is read only within its own
            // stride.
            final RunLengthEncodedImage glyph = RunLengthEncodedImage.fromMatrixData(glyphData, correctedWidth, height, scanlineStride);
            this.mGlyphs.add(glyph);

            ++glyphIndex;
        }
    }

    /**
     * Evaluates the specified font metrics and extracts some metrics information for each character that is included in the
     * font metrics map in order to achieve a better glyph size estimation in the width (its height is assumed to be correct because it coincides with the 
     * size of the laser matrix data).
     * 
     * @param fontMetricsMap
     *            the key is each bitmap font rotation (e.g. 0, 90, ..), the value is the corresponding paint font metrics instance that contains information about
     *            each character (glyph ID) for that rotation;
     *            <p>
     *            Note that for simplicity it is assumed that the actual rotation of the glyphs in the laser matrix data is correct!
     * @return a map in which: the key is the AFP glyph ID, the value is a {@link Dimension} in which: its <code>width</code> is the B space (bounding box
     *         width) and its <code>height</code> is the character height (ascender height plus descender depth).
     *         The dimensions are swapped for the rotations 90 and 270. For each glyph only the first occurrence is used.
     * @throws AFPDataException
     */
    private static Map<Integer, Dimension> makeMetricsDimensionLUT(final Map<AFPRotation, AFPPaintFontMetrics> fontMetricsMap) throws AFPDataException
    {
        // (1) we assume the dimension of the laser data has the canonical size (w/h not swapped);
        //     we swap the dimension in the LUT for rotation 90/270 accordingly

        // (2) collect the dimension of each character (over all rotations)
        final Map<Integer, Dimension> characterDimensionLUT = new HashMap<>();
        // When a glyph occurs under several rotations, the entry found first in this map's
        // iteration order wins.
        for (final Map.Entry<AFPRotation, AFPPaintFontMetrics> entry : fontMetricsMap.entrySet())
        {
            final AFPRotation rotation = entry.getKey();
            final AFPPaintFontMetrics fontMetrics = entry.getValue();

            final boolean flip = AFPRotation.ROTATION_90.equals(rotation) || AFPRotation.ROTATION_270.equals(rotation); // for flipping the dimensions

            for (final AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics : fontMetrics.mCharacters.values())
            {
                // Assumes Integer glyph IDs in the metrics; any other type fails with
                // ClassCastException.
                final Integer glyphIndex = (Integer)characterMetrics.mGlyphID;
                if (characterDimensionLUT.containsKey(glyphIndex))
                    continue; // character is already included

                int height = (characterMetrics.mAscenderHeight + characterMetrics.mDescenderDepth);
                int width = characterMetrics.mBSpace;
                if (flip)
                {
                    final int tmp = width;
                    width = height;
                    height = tmp;
                }

                characterDimensionLUT.put(glyphIndex, new Dimension(width, height));
            }
        }

        return characterDimensionLUT;
    }

    /**
     * Calculates a corrected width for the glyph based on the information included in the metrics LUT. If there is no entry for <code>glyphIndex</code> in
     * <code>metricsDimensionLUT</code> then <code>patternWidth</code> is returned.
     * 
     * @param metricsDimensionLUT
     *            the LUT containing metrics information that can be used for correcting the glyph width information
     * @param glyphIndex
     *            the index of the glyph
     * @param patternWidth
     *            the glyph's width (including the leading offset). this is just used as a fallback if no information is available in
     *            <code>metricsDimensionLUT</code>
     * @param height
     *            the character's height. This serves as reference height (the one specified in the laser matrix data)
     * @return the corrected pattern width
     * @throws AFPException
     */
    private static int estimateWidthFromMetrics(final Map<Integer, Dimension> metricsDimensionLUT, final Integer glyphIndex, final int patternWidth,
            final int height) throws AFPException
    {
        final Dimension metricsDimension = metricsDimensionLUT.get(glyphIndex);
        if (metricsDimension == null)
            return patternWidth;

        // A zero metrics height would divide by zero; in that case the pattern width is kept.
        if (metricsDimension.height != 0)
        {
            //TODO performance issue: perhaps we can cache the ratio in a LUT
            final float aspect = (float)metricsDimension.width / (float)metricsDimension.height; // width/height from the metrics
            // Example: metrics 30x40 and height 20 give aspect 0.75 and an estimate of 15; with
            // patternWidth 16 the result is 15.
            final int metricsWidthEstimation = Math.round(aspect * height); // bounding box width (metrics)
            // we can't be sure whether the estimation is better - let's take the smaller value
            return Math.min(metricsWidthEstimation, patternWidth);
        }

        return patternWidth;
    }

    @Override
    public Collection<?> getGlyphIDs()
    {
        // IDs are the Integers 0 to size-1, matching the indices accepted by getGlyphIndex.
        return new ArithmeticSequence(0, 1, this.mGlyphs.size());
    }

    @Override
    public Shape getGlyphShape(final Object glyphID) throws AFPException
    {
        final Integer glyphIndex = getGlyphIndex(glyphID);

        Shape shape = this.mGlyphShapes.get(glyphIndex);
        // makeGlyphShape also stores its result in the cache.
        if (shape == null)
            shape = makeGlyphShape(glyphIndex);

        return shape;
    }

    private Shape makeGlyphShape(final Integer glyphIndex)
    {
        final RunLengthEncodedImage glyphImage = this.mGlyphs.get(glyphIndex);

        // laser matrix image to shape
        Shape shape = new Area(glyphImage.toShape());

        // A zero width or height would divide by zero; such shapes are left in pixel units.
        if (glyphImage.getWidth() != 0 && glyphImage.getHeight() != 0)
        {
            // we'll scale (i.e. normalize) the glyph such that its bounding box has width 1 and height 1, flipped vertically
            final AffineTransform transform = new AffineTransform(1.0 / glyphImage.getWidth(), 0.0, 0.0, -1.0 / glyphImage.getHeight(), 0.0, 1.0);
            shape = transform.createTransformedShape(shape);
        }

        this.mGlyphShapes.put(glyphIndex, shape);
        return shape;
    }

    private Integer getGlyphIndex(final Object glyphID) throws AFPDataException
    {
        // instanceof also rejects null.
        if (!(glyphID instanceof Integer))
            throw new AFPDataException(String.format("Glyph index must be Integer: %s.", glyphID));

        final Integer glyphIndex = (Integer)glyphID;
        // The range check comes before List.get, so a bad index is reported as AFPDataException.
        if (glyphIndex < 0 || glyphIndex >= this.mGlyphs.size())
            throw new AFPDataException(String.format("No glyph for index %s.", glyphIndex));

        return glyphIndex;
    }

}
