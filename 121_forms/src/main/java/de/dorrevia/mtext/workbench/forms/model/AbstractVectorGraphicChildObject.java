package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Transform;

/**
 * Base object that is no separate (SimpleParent) object within a vector graphic in the form designer.
 */
public abstract class AbstractVectorGraphicChildObject extends SimpleObject
   implements IVectorGraphicChild
{
   /**
    * Create new object.
    * @param element GrfObjectSyntax element
    */
   AbstractVectorGraphicChildObject (ISyntaxElement element)
   {
      super (element);
   }

   /**
    * @see de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild#computeDesignerPosition(int, int)
    */
   public Point computeDesignerPosition (int x, int y)
   {
      GrfVectorGraphicSyntax vectorGraphic = getParentVectorGraphicSyntax ();
      // Scale before translate. For example, scale 2, point (10,5), view position (100,100) and
      // offset (3,4) give (20,10) and then (123,114).
      Point result = scalePoint (vectorGraphic, x, y, false);
      return translatePoint (vectorGraphic, result.x, result.y, false);
   }
   
   /**
    * Transform point into other coordinate system. Includes translation using zero point of vector graphic.
    * @param vectorGraphic Vector graphic syntax
    * @param x Original x
    * @param y Original y
    * @param negativeTranslation True, if translation is reverted
    * @return Transformed point
    */
   public static Point translatePoint (GrfVectorGraphicSyntax vectorGraphic,
         int x, int y, boolean negativeTranslation)
   {
      Point position = new Point (x, y);
      if (vectorGraphic != null)
      {
         // get location of container
         de.dorrevia.mtext.editor.device.Point parentPosition = vectorGraphic.getViewPosition ();
         // The offset is used only when a view position exists, and it must then be non-null.
         de.dorrevia.mtext.editor.device.Point offset = vectorGraphic.getOffset ();
         // Without a view position, neither position nor offset is applied, even if the offset is
         // set.
         if (parentPosition != null)
         {
            // translate by container position and offset
            Transform transform = new Transform ();
            if (negativeTranslation)
            {
               transform.setTranslation (-(parentPosition.getX () + offset.getX ()),
                     -(parentPosition.getY () + offset.getY ()));
            }
            else
            {
               transform.setTranslation (parentPosition.getX () + offset.getX (),
                     parentPosition.getY () + offset.getY ());
            }
            position = transform.getTransformed (position);
         }
      }
      return position;
   }

   /**
    * Scale point according to vector graphic scale.
    * @param vectorGraphic Vector graphic
    * @param x Original x
    * @param y Original y
    * @param negativeScale True, if scale is reverted
    * @return Transformed point
    */
   public static Point scalePoint (GrfVectorGraphicSyntax vectorGraphic, int x, int y, boolean negativeScale)
   {
      Point size = new Point (x, y);
      if (vectorGraphic != null)
      {
         Transform transform = new Transform ();
         if (negativeScale)
         {
            // The inverse divides by the scale, so a scale of 2 halves coordinates.
            transform.setScale (1.0 / vectorGraphic.getScale ());
         }
         else
         {
            transform.setScale (vectorGraphic.getScale ());
         }
         size = transform.getTransformed (size);
      }
      return size;
   }

   /**
    * @see de.dorrevia.mtext.workbench.forms.model.DesignerObject#getBounds()
    */
   public Rectangle getBounds ()
   {
      Rectangle bounds = getOriginalBounds ();
      
      // translate position
      Point p = computeDesignerPosition (bounds.x, bounds.y);
      bounds.setLocation (p);

      // set scaled size
      p = computeDesignerSize (bounds.width, bounds.height);
      // The size is scaled only. Position translation applies to the location alone.
      bounds.setSize (p.x, p.y);
      
      return bounds;
   }
   
   /**
    * @see de.dorrevia.mtext.workbench.forms.model.SimpleObject#getOriginalBounds()
    */
   public Rectangle getOriginalBounds ()
   {
      Rectangle result = super.getOriginalBounds ();
      return result;
   }
   
   /**
    * Return the parent vector graphic syntax element.
    * @return Vector graphic syntax
    */
   public GrfVectorGraphicSyntax getParentVectorGraphicSyntax ()
   {
      ISyntaxElement element = getElement ();
      GrfVectorGraphicSyntax vectorGraphic = getParentVectorGraphicSyntax (element);
      return vectorGraphic;
   }
   
   /**
    * Return first parent element that is a vector graphic syntax element.
    * @param element Syntax element
    * @return Vector graphic syntax; null if not found
    */
   public static GrfVectorGraphicSyntax getParentVectorGraphicSyntax (ISyntaxElement element)
   {
      // The starting element counts if it is itself a vector graphic. Root elements of other types
      // yield null.
      while (element != null && element.getParent () != null && !(element instanceof GrfVectorGraphicSyntax))
      {
         element = element.getParent ();
      }
      return (element instanceof GrfVectorGraphicSyntax) ? (GrfVectorGraphicSyntax) element : null;
   }

   /**
    * @see de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild#computeElementPosition(int, int)
    */
   public Point computeElementPosition (int x, int y)
   {
      GrfVectorGraphicSyntax vectorGraphic = getParentVectorGraphicSyntax ();
      // Undo in reverse order. For example, (123,114) becomes (20,10) and then (10,5) for the
      // values above.
      Point result = translatePoint (vectorGraphic, x, y, true);
      return scalePoint (vectorGraphic, result.x, result.y, true);
   }

   /**
    * @see de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild#computeDesignerSize(int, int)
    */
   public Point computeDesignerSize (int width, int height)
   {
      return scalePoint (getParentVectorGraphicSyntax (), width, height, false);
   }
   
   /**
    * @see de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild#computeElementSize(int, int)
    */
   public Point computeElementSize (int width, int height)
   {
      return scalePoint (getParentVectorGraphicSyntax (), width, height, true);
   }

}
