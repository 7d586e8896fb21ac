package de.dorrevia.mtext.afpbox.paint.container.font;

import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.GlyphDescription;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.util.BoundingBox;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.math.ArithmeticSequence;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.AFPGlyphData;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * AFP glyph data for TrueType fonts.
 */
public final class TrueTypeGlyphData implements AFPGlyphData
{
    public final TrueTypeFont mTrueTypeFont;

    /**
     * The glyphs of the font's glyph table, indexed by glyph index.
     */
    private final GlyphData[] mGlyphs;

    /**
     * Shapes are built lazily, keyed by glyph index. Entries are only ever added, never removed.
     */
    private final Map<Integer, Shape> mGlyphShapes = new HashMap<>();

    public TrueTypeGlyphData(TrueTypeFont trueTypeFont) throws IOException
    {
        mTrueTypeFont = trueTypeFont;
        mGlyphs = trueTypeFont.getGlyph().getGlyphs();
    }

    @Override
    public Collection<?> getGlyphIDs()
    {
        // The IDs are the glyph indices counted from 0, one per entry of the glyph table. This is
        // the same range that getGlyphIndex accepts.
        return new ArithmeticSequence(0, 1, mGlyphs.length);
    }

    @Override
    public Shape getGlyphShape(Object glyphID) throws AFPException
    {
        Integer glyphIndex = getGlyphIndex(glyphID);

        // On a cache miss, makeGlyphShape builds the shape and also stores it.
        Shape result = mGlyphShapes.get(glyphIndex);

        if (result == null)
        {
            result = makeGlyphShape(glyphIndex);
        }

        return result;
    }

    private Shape makeGlyphShape(int glyphIndex) throws AFPException
    {
        GlyphData glyphData = mGlyphs[glyphIndex];
        // The shape is in font units until it is normalized.
        Shape result = makeGlyphShapeUnnormalized(glyphData);

        // The bounding box may be null; such a shape is kept unnormalized.
        BoundingBox bbox = glyphData.getBoundingBox();

        if (bbox != null)
        {
            result = normalizeShape(result, bbox);
        }

        // The cached shape is the normalized one when a bounding box exists.
        mGlyphShapes.put(glyphIndex, result);

        return result;
    }

    private Shape makeGlyphShapeUnnormalized(GlyphData glyphData) throws AFPException
    {
        GlyphDescription glyphDescription = glyphData.getDescription();

        // The description is resolved before any contour count, flag or coordinate is read.
        glyphDescription.resolve();

        // Convert the glyph description into a Path2D.

        Path2D result = new Path2D.Double(Path2D.WIND_NON_ZERO);
        
        // pointIndex runs over the points of all contours. getEndPtOfContours gives an absolute
        // point index, so each contour starts where the previous one ended.
        int pointIndex = 0;

        for (int contourIndex = 0; contourIndex < glyphDescription.getContourCount(); contourIndex++)
        {
            // Kept so that the last off-curve point of a contour can wrap back to the contour's
            // first point.
            int firstPointIndex = pointIndex;
            int lastPointIndex = glyphDescription.getEndPtOfContours(contourIndex);

            // Start at the first point of the contour. This point may be an on-curve
            // or off-curve. Flag bit 0 marks an on-curve point.

            if ((glyphDescription.getFlags(pointIndex) & 1) != 0)
            {
                result.moveTo(glyphDescription.getXCoordinate(pointIndex),
                        glyphDescription.getYCoordinate(pointIndex));

                // Only an on-curve start point is consumed here. An off-curve start stays at
                // pointIndex and becomes the first control point in the loop below.
                pointIndex++;
            }
            else
            {
                // If the first point is an off-curve, start at the last point of the contour
                // when that is on-curve, otherwise mid-way between the two.

                double pointX;
                double pointY;

                if ((glyphDescription.getFlags(lastPointIndex) & 1) != 0)
                {
                    pointX = glyphDescription.getXCoordinate(lastPointIndex);
                    pointY = glyphDescription.getYCoordinate(lastPointIndex);
                }
                else
                {
                    pointX = 0.5 * (glyphDescription.getXCoordinate(pointIndex) +
                            glyphDescription.getXCoordinate(lastPointIndex));
                    pointY = 0.5 * (glyphDescription.getYCoordinate(pointIndex) +
                            glyphDescription.getYCoordinate(lastPointIndex));
                }

                result.moveTo(pointX, pointY);
            }

            while (pointIndex <= lastPointIndex)
            {
                if ((glyphDescription.getFlags(pointIndex) & 1) != 0)
                {
                    result.lineTo(glyphDescription.getXCoordinate(pointIndex),
                            glyphDescription.getYCoordinate(pointIndex));

                    pointIndex++;
                }
                else
                {
                    // An off-curve point is the control point; the end point is taken from
                    // the next point, wrapping around to the first point of the contour.
                    
                    double controlX = glyphDescription.getXCoordinate(pointIndex);
                    double controlY = glyphDescription.getYCoordinate(pointIndex);

                    // Example: for a contour with points 4 to 7, an off-curve point 7 takes point
                    // 4 as its end point.
                    int otherPointIndex = pointIndex >= lastPointIndex? firstPointIndex: pointIndex + 1;
                    
                    double endX = glyphDescription.getXCoordinate(otherPointIndex);
                    double endY = glyphDescription.getYCoordinate(otherPointIndex);

                    if ((glyphDescription.getFlags(otherPointIndex) & 1) != 0)
                    {
                        // The on-curve end point is consumed together with the control point. When
                        // the end point wrapped to the first point, only the control point is
                        // consumed, which moves past lastPointIndex and ends the loop.
                        pointIndex += otherPointIndex == firstPointIndex ? 1 : 2;
                    }
                    else
                    {
                        // Two consecutive off-curve points imply an on-curve point mid-way between.

                        endX = 0.5 * (controlX + endX);
                        endY = 0.5 * (controlY + endY);

                        // Only the control point is consumed, so the next off-curve point serves
                        // as the following control point.
                        pointIndex++;
                    }

                    result.quadTo(controlX, controlY, endX, endY);
                }
            }

            result.closePath();
        }

        return result;
    }

    /**
     * Normalize the shape so that the resulting coordinates are in the
     * range [0,1].
     * 
     * @param shape given shape
     * @param bbox given shape bounding box
     * @return normalized shape
     */
    private Shape normalizeShape(Shape shape, BoundingBox bbox)
    {
        double llx = bbox.getLowerLeftX(), lly = bbox.getLowerLeftY();
        // Example: for a box with x from 100 to 600, scaleX is 1/500, so x=100 maps to 0 and x=600
        // maps to 1.
        double scaleX = 1.0 / (bbox.getUpperRightX() - llx);
        double scaleY = 1.0 / (bbox.getUpperRightY() - lly);

        AffineTransform transform = new AffineTransform(
                scaleX, 0.0, 0.0, scaleY, -llx * scaleX, -lly * scaleY);

        return transform.createTransformedShape(shape);
    }

    /**
     * Return given index if this index is not null and valid for the current font.
     *
     * @param glyphID given glyphID (an Integer)
     * @return integer index
     * @throws AFPDataException if index is invalid
     */
    private Integer getGlyphIndex(Object glyphID) throws AFPDataException
    {
        // Only Integer is accepted; other Number types are rejected.
        if ((glyphID instanceof Integer) == false)
        {
            throw new AFPDataException(
                    String.format("Glyph index must be Integer: %s.", glyphID));
        }

        Integer result = (Integer)glyphID;

        // Valid indices are 0 to the glyph count minus 1, matching getGlyphIDs.
        if (result < 0 || result >= mGlyphs.length)
        {
            throw new AFPDataException(String.format("No glyph for index %s.", result));
        }

        return result;
    }
}
