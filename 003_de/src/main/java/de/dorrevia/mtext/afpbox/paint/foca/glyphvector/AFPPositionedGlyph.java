/*
 * Holds one glyph placed on the page: its font and glyph ID, a transform from glyph space to user
 * space, and the character's reference and escapement points. applyTransform moves the transform
 * and both points together. getBounds2D gives the bounding box of the transformed unit square, and
 * toShape gives the transformed outline. The copy constructor duplicates the transform and both
 * points, so applyTransform on a copy leaves the original unchanged.
 */
package de.dorrevia.mtext.afpbox.paint.foca.glyphvector;

import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

public final class AFPPositionedGlyph
{
    /** Font that contains the glyph. */
    public AFPPaintFont mFont;

    /** ID of the glyph in the font. */
    public Object mGlyphID;

    /** Transform that was applied to the glyph to position it on the paper. */
    public AffineTransform mTransform;

    /** Character GID the glyph represents at its position. */
    public String mCharacterGID;

    /** Reference point at the position of the glyph in the active coordinate system. */
    public Point2D mReferencePoint;

    /** Escapement point at the position of the glyph in the active coordinate system. */
    public Point2D mEscapementPoint;

    public AFPPositionedGlyph(final AFPPaintFont font, final Object glyphID, final AffineTransform transform, final String characterGID,
            final Point2D referencePoint, final Point2D escapementPoint)
    {
        mFont = font;
        mGlyphID = glyphID;
        mTransform = transform;
        mCharacterGID = characterGID;
        mReferencePoint = referencePoint;
        mEscapementPoint = escapementPoint;
    }

    /**
     * Font, glyph ID and GID are shared with the original; the transform and both points are new
     * objects.
     */
    public AFPPositionedGlyph(final AFPPositionedGlyph original)
    {
        mFont = original.mFont;
        mGlyphID = original.mGlyphID;
        mTransform = new AffineTransform(original.mTransform);
        mCharacterGID = original.mCharacterGID;
        mReferencePoint = new Point2D.Double(original.mReferencePoint.getX(), original.mReferencePoint.getY());
        mEscapementPoint = new Point2D.Double(original.mEscapementPoint.getX(), original.mEscapementPoint.getY());
    }

    public void applyTransform(final AffineTransform transform)
    {
        // preConcatenate applies the new transform after the existing one, in user space, and the
        // points are transformed the same way in place.
        mTransform.preConcatenate(transform);
        transform.transform(mReferencePoint, mReferencePoint);
        transform.transform(mEscapementPoint, mEscapementPoint);
    }

    /**
     * Finds the box of the unit square's image: its corners are the translation plus either, both
     * or neither column vector. Each component goes to max if positive and to min if negative.
     * With scaleX 5, scaleY -3, no shear and translation (10,20), the result is x 10 to 15 and y
     * 17 to 20.
     */
    public Rectangle2D getBounds2D()
    {
        double minX = mTransform.getTranslateX();
        double minY = mTransform.getTranslateY();

        double maxX = minX;
        double maxY = minY;

        double value = mTransform.getScaleX();
        if (value >= 0) maxX += value; else minX += value;

        value = mTransform.getShearY();
        if (value >= 0) maxY += value; else minY += value;

        value = mTransform.getShearX();
        if (value >= 0) maxX += value; else minX += value;

        value = mTransform.getScaleY();
        if (value >= 0) maxY += value; else minY += value;

        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    public Shape toShape() throws AFPException
    {
        if (mFont.mGlyphData == null) throw new AFPAssortedException("Missing glyph data.");

        // The glyph data's outline for this ID is mapped into user space by mTransform.
        Shape glyphShape = mFont.mGlyphData.getGlyphShape(mGlyphID);
        return mTransform.createTransformedShape(glyphShape);
    }

    /**
     * Covers the same six fields as equals. All fields are public and mutable, so changing one
     * after the object is in a hash collection breaks lookups.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mFont == null ? 0 : mFont.hashCode());
        result = prime * result + (mGlyphID == null ? 0 : mGlyphID.hashCode());
        result = prime * result + (mTransform == null ? 0 : mTransform.hashCode());
        result = prime * result + (mCharacterGID == null ? 0 : mCharacterGID.hashCode());
        result = prime * result + (mReferencePoint == null ? 0 : mReferencePoint.hashCode());
        result = prime * result + (mEscapementPoint == null ? 0 : mEscapementPoint.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AFPPositionedGlyph other = (AFPPositionedGlyph)obj;
        if (!Objects.equals(mFont, other.mFont)) return false;
        if (!Objects.equals(mGlyphID, other.mGlyphID)) return false;
        if (!Objects.equals(mTransform, other.mTransform)) return false;
        if (!Objects.equals(mCharacterGID, other.mCharacterGID)) return false;
        if (!Objects.equals(mReferencePoint, other.mReferencePoint)) return false;
        if (!Objects.equals(mEscapementPoint, other.mEscapementPoint)) return false;
        return true;
    }

    @Override
    public String toString()
    {
        return String.format("AFPPositionedGlyph [font=%s, glyphID=%s, transform=%s, characterGID=%s, referencePoint=%s, escapementPoint=%s]",
                mFont, mGlyphID, mTransform, FormatUtil.formatString(mCharacterGID), mReferencePoint, mEscapementPoint);
    }
}
