package de.dorrevia.mtext.afpbox.paint.foca.glyphs;

import org.apache.fontbox.cff.Type1CharString;
import de.dorrevia.fontbox.type1.Type1Font;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Glyph IDs are charstring names. Shapes are cached and normalized to the unit square; metrics are
 * in charstring units.
 */
public final class Type1GlyphData implements AFPGlyphData.AFPGlyphDataWithMetrics
{
    public final Type1Font mType1Font;

    /**
     * Cache keyed by glyph name; each entry is computed once.
     */
    private final Map<String, Shape> mGlyphShapes = new HashMap<>();

    /**
     * @param type1Font
     */
    public Type1GlyphData(final Type1Font type1Font)
    {
        super();

        this.mType1Font = type1Font;
    }

    /**
     * Iterates the (string) glyph IDs of the Type 1 font, i.e. the names in its charstrings dictionary.
     */
    @Override
    public Collection<String> getGlyphIDs()
    {
        return mType1Font.getCharStringsDict().keySet();
    }

    /**
     * Retrieves the {@link Shape} of the glyph for the specified glyph name.
     * 
     * @param glyphID
     * @return the glyph shape;
     * @throws AFPException
     *             if the specified glyph ID is not a {@link String} or the
     *             glyph is not defined in the font.
     */
    @Override
    public Shape getGlyphShape(final Object glyphID) throws AFPException
    {
        checkGlyphIDType(glyphID);

        final String glyphName = (String)glyphID;

        // already exists?
        Shape shape = this.mGlyphShapes.get(glyphName);
        if (shape == null)
        {
            shape = makeGlyphShape(glyphName);

            this.mGlyphShapes.put(glyphName, shape);
        }

        return shape;
    }

    private Shape makeGlyphShape(final String glyphName) throws AFPDataException
    {
        // A missing name gets its own message instead of a charstring evaluation error.
        if (!this.mType1Font.getCharStringsDict().keySet().contains(glyphName))
            throw new AFPDataException(String.format("No glyph for name: %s", FormatUtil.formatString(glyphName)));

        try
        {
            final Type1CharString type1CharString = this.mType1Font.getType1CharString(glyphName);

            // create "shape" from outlines
            Shape shape = type1CharString.getPath();

            //NOTE:
            // we normalize the outlines such that their bounding box becomes the unit square
            final Rectangle2D boundingBox = shape.getBounds2D();
            // An empty box (non-positive width or height) is returned unscaled to avoid dividing
            // by zero.
            if (!boundingBox.isEmpty())
            {
                final double scaleX = 1.0 / boundingBox.getWidth();
                final double scaleY = 1.0 / boundingBox.getHeight();
                // Example: x range 100..600 gives scaleX 1/500 and offset -0.2, so the box maps to
                // 0..1.
                final AffineTransform transform = new AffineTransform(scaleX, 0.0, 0.0, scaleY, -boundingBox.getMinX() * scaleX, -boundingBox.getMinY() * scaleY);
                shape = transform.createTransformedShape(shape);
            }

            return shape;
        }
        catch (final Exception e)
        {
            throw makeInvalidCharstringFormatException(glyphName, e);
        }
    }

    /**
     * Retrieves the font metrics of the glyph for the specified glyph name.
     * The character increment is the width of the glyph's charstring.
     * 
     * @param glyphID
     * @throws AFPException
     *             if the specified glyph ID is not a {@link String} or the
     *             glyph's charstring cannot be evaluated.
     */
    @Override
    public AFPPaintFontMetrics.AFPPaintCharacterMetrics getCharacterMetrics(final Object glyphID) throws AFPException
    {
        checkGlyphIDType(glyphID);

        final String glyphName = (String)glyphID;

        // get the glyph/charstring
        try
        {
            // No explicit name check here; failures from getType1CharString end in the catch
            // below.
            final Type1CharString type1CharString = this.mType1Font.getType1CharString(glyphName);

            final Rectangle2D boundingBox = type1CharString.getBounds();

            // creates new metrics
            final AFPPaintFontMetrics.AFPPaintCharacterMetrics metrics = new AFPPaintFontMetrics.AFPPaintCharacterMetrics();
            metrics.mGlyphID = glyphID;

            metrics.mCharacterIncrement = type1CharString.getWidth();
            // The descender is stored as a positive depth below the baseline.
            metrics.mAscenderHeight = (int)Math.round(boundingBox.getMaxY());
            metrics.mDescenderDepth = (int)Math.round(-boundingBox.getMinY());
            // A + B + C equals the increment. Example: width 600, minX 50, box width 480 gives C
            // 70.
            metrics.mASpace = (int)Math.round(boundingBox.getMinX());
            metrics.mBSpace = (int)Math.round(boundingBox.getWidth());
            metrics.mCSpace = metrics.mCharacterIncrement - (metrics.mASpace + metrics.mBSpace);

            return metrics;
        }
        catch (final Exception e)
        {
            throw makeInvalidCharstringFormatException(glyphName, e);
        }
    }

    /**
     * @param glyphID
     *            the glyph name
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
