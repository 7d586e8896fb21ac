package de.dorrevia.mtext.afpbox.paint.foca.glyphs;

import org.apache.fontbox.cff.Type1CharString;
import org.apache.fontbox.cmap.CMap;
import de.dorrevia.fontbox.type1.CIDFontUtils;
import de.dorrevia.fontbox.type1.Type1Font;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Glyph data for CID fonts.
 * <p>
 * The mapping of codepoints to CIDs must conform with the codepoints of {@link de.dorrevia.fontbox.cmap.CMap CMap}.
 */
public final class CIDFontGlyphData implements AFPGlyphData.AFPGlyphDataWithMetrics
{
    /**
     * Not read inside this class after construction, apart from the CMap probe in
     * makeMapCodepointsToCIDs.
     */
    public final Type1Font mType1Font;
    public final CMap mCMap;

    /**
     * Mapping of code points (-> {@link String}) to CIDs (-> {@link String}). Items are sorted by increasing code point.
     * <p>
     * Note that this mapping does not include code points which have no associated CID.
     */
    private final Map<String, String> mMapCodepointsToCIDs;

    /**
     * Cache keyed by the CID string, not the code point, so code points that map to the same CID
     * share one normalized shape.
     */
    private final Map<String, Shape> mGlyphShapes = new HashMap<>();

    public CIDFontGlyphData(final Type1Font type1Font, final CMap cmap)
    {
        super();

        this.mType1Font = type1Font;
        this.mCMap = cmap;

        // Must run after mCMap is assigned, because the lookup table is built from it once and
        // never changes afterwards.
        this.mMapCodepointsToCIDs = makeMapCodepointsToCIDs();
    }

    /**
     * Creates a LUT that maps code points to CIDs according to {@link #mCMap}.
     * <p>
     * Note that only 2-byte code points are supported (and no code space ranges).
     */
    private Map<String, String> makeMapCodepointsToCIDs()
    {
        // LinkedHashMap keeps insertion order, and the loop inserts in ascending code point order;
        // getGlyphIDs relies on that order.
        final Map<String, String> mapCodepointsToCIDs = new LinkedHashMap<>();
        // Probes all 65536 two-byte codes. toCID gives CID 0 (.notdef) for an unmapped code, and
        // such codes are left out of the table.
        for (int codepoint = 0x0000; codepoint <= 0xFFFF; ++codepoint)
        {
            final int cid = mCMap.toCID(codepoint);
            if (cid > 0)
                mapCodepointsToCIDs.put(CIDFontUtils.formatCodePoint(codepoint), CIDFontUtils.formatCID(cid));
        }

        // Read-only, so the key set handed out by getGlyphIDs cannot change the mapping.
        return Collections.unmodifiableMap(mapCodepointsToCIDs);
    }

    /**
     * Iterates the glyph IDs of the CID font.
     * <p>
     * The iteration order corresponds to ascending code points.
     */
    @Override
    public Collection<String> getGlyphIDs()
    {
        return mMapCodepointsToCIDs.keySet();
    }

    /**
     * Retrieves the shape of the glyph for the specified glyph ID  (= string representation of the codepoint).
     * 
     * @throws AFPException
     *             if the specified glyph ID does not have an associated glyph/CID or the associated CID is not defined in the font.
     */
    @Override
    public Shape getGlyphShape(final Object glyphID) throws AFPException
    {
        checkGlyphIDType(glyphID);

        // The glyph ID is a code point string; the shape cache below is keyed by the CID it maps
        // to.
        final String cidStr = this.mMapCodepointsToCIDs.get(glyphID);

        Shape shape = this.mGlyphShapes.get(cidStr);
        if (shape == null)
        {
            // create "shape" from outlines
            shape = makeGlyphShape(cidStr);
            this.mGlyphShapes.put(cidStr, shape);
        }

        return shape;
    }

    private Shape makeGlyphShape(final String cidStr) throws AFPDataException
    {
        // An absent CID is reported with its own message rather than as a charstring evaluation
        // failure.
        if (!this.mType1Font.getCharStringsDict().keySet().contains(cidStr))
            throw new AFPDataException(String.format("No glyph for name: %s", FormatUtil.formatString(cidStr)));

        try
        {
            final Type1CharString type1CharString = this.mType1Font.getType1CharString(cidStr);

            // create "shape" from outlines
            Shape shape = type1CharString.getPath();

            //NOTE:
            // we normalize the outlines such that their bounding box becomes the unit square
            final Rectangle2D boundingBox = shape.getBounds2D();
            // isEmpty is true when the width or height is not positive (e.g. a glyph without
            // outline); such shapes are returned unscaled, which avoids dividing by zero.
            if (!boundingBox.isEmpty())
            {
                final double scaleX = 1.0 / boundingBox.getWidth();
                final double scaleY = 1.0 / boundingBox.getHeight();
                // Maps minX/minY to 0 and maxX/maxY to 1. Example: x range 100..600 gives scaleX
                // 1/500 and offset -0.2, so 100 becomes 0 and 600 becomes 1.
                final AffineTransform transform = new AffineTransform(scaleX, 0.0, 0.0, scaleY, -boundingBox.getMinX() * scaleX, -boundingBox.getMinY() * scaleY);
                shape = transform.createTransformedShape(shape);
            }

            return shape;
        }
        catch (final Exception e)
        {
            // Any failure while evaluating the charstring becomes an AFPDataException that names
            // the CID.
            throw makeInvalidCharstringFormatException(cidStr, e);
        }
    }

    /**
     * Retrieves the metrics of the glyph for the specified glyph ID (= string representation of the codepoint). The character increment is the width
     * of the glyph's charstring.
     * 
     * @throws AFPException
     *             if the specified glyph ID does not have an associated glyph/CID or the associated CID is not defined in the font.
     */
    @Override
    public AFPPaintFontMetrics.AFPPaintCharacterMetrics getCharacterMetrics(final Object glyphID) throws AFPException 
    {
        checkGlyphIDType(glyphID);

        final String cidStr = this.mMapCodepointsToCIDs.get(glyphID);

        // (1) get the glyph/charstring
        try
        {
            final Type1CharString type1CharString = this.mType1Font.getType1CharString(cidStr);

            // Bounds are in charstring units, which are also the units of the metrics below.
            final Rectangle2D boundingBox = type1CharString.getBounds();

            // (2) create the metrics
            final AFPPaintFontMetrics.AFPPaintCharacterMetrics metrics = new AFPPaintFontMetrics.AFPPaintCharacterMetrics();
            metrics.mGlyphID = glyphID;
            metrics.mCharacterIncrement = type1CharString.getWidth();
            // Ascender is the top of the box; descender is the depth below the baseline, stored as
            // a positive value.
            metrics.mAscenderHeight = (int)Math.round(boundingBox.getMaxY());
            metrics.mDescenderDepth = (int)Math.round(-boundingBox.getMinY());
            // A = left side bearing, B = ink width, C = the remainder, so A + B + C equals the
            // increment. Example: width 600, minX 50, box width 480 gives A 50, B 480, C 70.
            metrics.mASpace = (int)Math.round(boundingBox.getMinX());
            metrics.mBSpace = (int)Math.round(boundingBox.getWidth());
            metrics.mCSpace = metrics.mCharacterIncrement - (metrics.mASpace + metrics.mBSpace);
            return metrics;
        }
        catch (final Exception e)
        {
            throw makeInvalidCharstringFormatException(cidStr, e);
        }
    }

    /**
     * @param glyphID
     *            the {@link String} representation of the code point of the character
     * @throws AFPDataException
     *             if <code>glyphID</code> is not a {@link String}
     */
    private static void checkGlyphIDType(final Object glyphID) throws AFPDataException
    {
        // instanceof also rejects null.
        if (!(glyphID instanceof String))
            throw new AFPDataException(String.format("Glyph name must be String: %s", glyphID));
    }

    private static AFPDataException makeInvalidCharstringFormatException(final String glyphName, final Exception e)
    {
        return new AFPDataException(String.format("Invalid charstring format for glyph %s: %s", FormatUtil.formatString(glyphName), e.getMessage()), e);
    }

}
