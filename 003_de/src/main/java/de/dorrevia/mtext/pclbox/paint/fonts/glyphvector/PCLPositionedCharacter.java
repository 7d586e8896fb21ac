package de.dorrevia.mtext.pclbox.paint.fonts.glyphvector;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Objects;

/**
  * Ein für die Zeichenerzeugung bereitgestelltes Zeichen, bestehend aus der Definition, inklusive
  * der zur Positionierung notwendigen Transformationen.
  *
  */
public final class PCLPositionedCharacter
{

   public final PCLFont mFont;
   public final int mCodepoint;
   public final PCLFont.PCLCharacterDefinition mCharacterDefinition;
   public final AffineTransform mTransform;

   /**
     * Der Referenzpunkt zum Ausrichten des Zeichens.
     */
   public final Point2D mReferencePoint;

   /**
     * Der Fortschritt der Position: nämlich die Stelle, an der das nächste Zeichen beginnen würde.
     */
   public final Point2D mEscapementPoint;

   /**
    * Everything except the codepoint must be non-null. The transform and points are kept by
    * reference, so changing them later changes this character, including its hashCode.
    */
   public PCLPositionedCharacter(PCLFont font, int codepoint, PCLFont.PCLCharacterDefinition characterDefinition,
         AffineTransform transform, Point2D referencePoint, Point2D escapementPoint)
   {
      if(font == null || characterDefinition == null || transform == null
            || referencePoint == null || escapementPoint == null)
      {
         throw new IllegalArgumentException("Null is not allowed here.");
      }
      mFont = font;
      mCodepoint = codepoint;
      mCharacterDefinition = characterDefinition;
      mTransform = transform;
      mReferencePoint = referencePoint;
      mEscapementPoint = escapementPoint;
   }

   /**
     * 
     * @return Die im Koordinatenraum der Zeichnungsebene gegebene Boundingbox oder
     * <code>null</code>, wenn das Zeichen selbst <code>null</code> liefert, somit keine
     * Boundingbox bestimmt werden kann.
     * 
     * @throws IOException
     *    Wenn ein Fehler beim Lesen der Zeichendefinition stattgefunden hat.
     */
   public Rectangle2D getBoundingBox() throws IOException
   {

      Rectangle2D characterBoundingBox = mCharacterDefinition.getBoundingBox();

      if(characterBoundingBox == null)
      {
         return null;
      }

      // Only the min and max corners are transformed. This is exact for scaling, translation and
      // flips, but under rotation or shear the other two corners can fall outside the result.
      Point2D point = new Point2D.Double(characterBoundingBox.getMinX(),
            characterBoundingBox.getMinY());
      // Transforms in place, reusing one point for both corners.
      mTransform.transform(point, point);
      // Starting from an empty rectangle and adding the second point keeps width and height
      // non-negative under flips. With scale -1, the corners (0,0) and (10,5) become (0,0) and
      // (-10,-5), giving x from -10 to 0.
      Rectangle2D boundingBox = new Rectangle2D.Double(point.getX(), point.getY(), 0, 0);
      point.setLocation(characterBoundingBox.getMaxX(), characterBoundingBox.getMaxY());
      mTransform.transform(point, point);
      boundingBox.add(point);

      return boundingBox;
   }

   /**
     * @return Die mit verwendeten Positionierungs- und Transformationsinformationen
     * zusammengesetzte Form dieses Positionierten Symbols als
     * {@link AffineTransform#createTransformedShape(Shape) transformierte Instanz} der
     * {@link PCLFont.PCLCharacterDefinition#getGlyphShape() Form der zugehörigen Zeichendefinition} oder
     * <code>null</code>, wenn die Zeichendefinition <code>null</code> liefert, somit keine Form
     * bestimmt werden kann.
     * 
     * @throws IOException
     *    Wenn ein Fehler beim Lesen der Zeichendefinition stattgefunden hat.
     */
   public Shape toShape() throws IOException
   {
      Shape glyphShape = mCharacterDefinition.getGlyphShape();

      // A new transformed shape is created; the definition's own shape is left as it is.
      return (glyphShape != null) ? mTransform.createTransformedShape(glyphShape) : null;
   }

   @Override
   public int hashCode()
   {
      // The hash covers the mutable transform and points, so mutating them after insertion into a
      // hash-based collection breaks lookup.
      return Objects.hash(mFont, mCodepoint, mCharacterDefinition, mTransform, mReferencePoint,
            mEscapementPoint);
   }

   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
      {
         return true;
      }
      if(obj == null || getClass() != obj.getClass())
      {
         return false;
      }
      PCLPositionedCharacter other = (PCLPositionedCharacter) obj;
      if(!Objects.equals(mFont, other.mFont))
      {
         return false;
      }
      if(mCodepoint != other.mCodepoint)
      {
         return false;
      }
      if(!Objects.equals(mCharacterDefinition, other.mCharacterDefinition))
      {
         return false;
      }
      if(!Objects.equals(mTransform, other.mTransform))
      {
         return false;
      }
      if(!Objects.equals(mReferencePoint, other.mReferencePoint))
      {
         return false;
      }
      if(!Objects.equals(mEscapementPoint, other.mEscapementPoint))
      {
         return false;
      }
      return true;
   }

   @Override
   public String toString()
   {
      return "PCLPositionedCharacter [\n    font=" + mFont + ", \n    codepoint=" + mCodepoint
            + ", \n    characterDefinition=" + mCharacterDefinition + ", \n    transform="
            + mTransform + ", \n    referencePoint=" + mReferencePoint + ", \n    escapementPoint="
            + mEscapementPoint + "\n]";
   }
}
