/*
 * Holds one glyph placed by the glyph vector builder: its font, byte code and character
 * definition, the glyph's full transform, and the pen points before and after its advance. It maps
 * the definition's box and shape into page space through that transform, and equality compares all
 * six fields.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.glyphvector;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Objects;

public final class PCLPositionedCharacter {
    public final PCLFont mFont;
    public final int mCodepoint;
    public final PCLFont.PCLCharacterDefinition mCharacterDefinition;
    public final AffineTransform mTransform;
    public final Point2D mReferencePoint;
    public final Point2D mEscapementPoint;

    public PCLPositionedCharacter(PCLFont font, int codepoint, PCLFont.PCLCharacterDefinition characterDefinition,
                                  AffineTransform transform, Point2D referencePoint, Point2D escapementPoint) {
        // Every object field is required, so the geometry methods and equals need no null checks;
        // the transform and points are stored as passed in, not copied.
        if (font == null || characterDefinition == null || transform == null || referencePoint == null || escapementPoint == null) {
            throw new IllegalArgumentException("Null is not allowed here.");
        }

        mFont = font;
        mCodepoint = codepoint;
        mCharacterDefinition = characterDefinition;
        mTransform = transform;
        mReferencePoint = referencePoint;
        mEscapementPoint = escapementPoint;
    }

    public Rectangle2D getBoundingBox() throws IOException {
        Rectangle2D characterBoundingBox = mCharacterDefinition.getBoundingBox();
        // A definition without a box gives null here, just as toShape gives null for a definition
        // without a shape.
        if (characterBoundingBox == null)
            return null;

        // Two opposite corners are mapped and the rectangle grows to cover both, which keeps it
        // well ordered when the transform flips y: a box from (0,0) to (10,20) under scale (1,-1)
        // becomes x 0..10, y -20..0.
        Point2D point = new Point2D.Double(characterBoundingBox.getMinX(), characterBoundingBox.getMinY());
        mTransform.transform(point, point);
        Rectangle2D.Double boundingBox = new Rectangle2D.Double(point.getX(), point.getY(), 0.0d, 0.0d);
        point.setLocation(characterBoundingBox.getMaxX(), characterBoundingBox.getMaxY());
        mTransform.transform(point, point);
        boundingBox.add(point);
        return boundingBox;
    }

    public Shape toShape() throws IOException {
        Shape glyphShape = mCharacterDefinition.getGlyphShape();
        return glyphShape != null ? mTransform.createTransformedShape(glyphShape) : null;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal instances get equal hash
        // codes.
        return Objects.hash(mFont, mCodepoint, mCharacterDefinition, mTransform, mReferencePoint, mEscapementPoint);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        PCLPositionedCharacter that = (PCLPositionedCharacter) o;

        return Objects.equals(this.mFont, that.mFont)
                && this.mCodepoint == that.mCodepoint
                && Objects.equals(this.mCharacterDefinition, that.mCharacterDefinition)
                && Objects.equals(this.mTransform, that.mTransform)
                && Objects.equals(this.mReferencePoint, that.mReferencePoint)
                && Objects.equals(this.mEscapementPoint, that.mEscapementPoint);
    }

    @Override
    public String toString() {
        return "PCLPositionedCharacter [\n" +
                "    font=" + mFont + ", \n" +
                "    codepoint=" + mCodepoint + ", \n" +
                "    characterDefinition=" + mCharacterDefinition + ", \n" +
                "    transform=" + mTransform + ", \n" +
                "    referencePoint=" + mReferencePoint + ", \n" +
                "    escapementPoint=" + mEscapementPoint + "\n" +
                ']';
    }

}
