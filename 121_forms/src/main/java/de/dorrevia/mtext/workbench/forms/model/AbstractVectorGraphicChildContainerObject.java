/*
 * Maps positions and sizes of a container inside a vector graphic between the graphic's own units
 * and the designer view, using the static scale and translate helpers of
 * AbstractVectorGraphicChildObject. The parent vector graphic is looked up from the syntax element
 * on each call; if there is none, the helpers return values unchanged.
 */
package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.GrfVectorGraphicSyntax;

import org.eclipse.draw2d.geometry.Point;

/**
 * Base object that is a separate (SimpleParent) object within a vector graphic in the form designer.
 */
public abstract class AbstractVectorGraphicChildContainerObject extends ContainerObject
   implements IVectorGraphicChild
{
   /**
    * Create new object.
    * @param element GrfObjectSyntax element
    */
   public AbstractVectorGraphicChildContainerObject (ISyntaxElement element)
   {
      super (element);
   }

   /**
    * @see de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild#computeDesignerPosition(int, int)
    */
   @Override
   public Point computeDesignerPosition (int x, int y)
   {
      // Scaling comes before translating, so the graphic's position and offset stay unscaled: with
      // scale 2, position (10,0) and offset 0, x 5 becomes 10, then 20.
      Point result = AbstractVectorGraphicChildObject.scalePoint (getParentVectorGraphicSyntax (), x, y, false);
      return AbstractVectorGraphicChildObject.translatePoint (getParentVectorGraphicSyntax (), result.x, result.y,
            false);
   }
   
   /**
    * Return the parent vector graphic syntax element.
    * @return Vector graphic syntax
    */
   public GrfVectorGraphicSyntax getParentVectorGraphicSyntax ()
   {
      ISyntaxElement element = getElement ();
      GrfVectorGraphicSyntax vectorGraphic = AbstractVectorGraphicChildObject.getParentVectorGraphicSyntax (element);
      return vectorGraphic;
   }

   public Point computeElementPosition (int x, int y)
   {
      // Undoes computeDesignerPosition in reverse order, translating back first and then dividing
      // by the scale: with the same values, x 20 becomes 10, then 5.
      Point result = AbstractVectorGraphicChildObject.translatePoint (getParentVectorGraphicSyntax (), x, y, true);
      return AbstractVectorGraphicChildObject.scalePoint (getParentVectorGraphicSyntax (), result.x, result.y, true);
   }

   public Point computeDesignerSize (int width, int height)
   {
      // Sizes are only scaled, never translated, because a width or height has no position.
      return AbstractVectorGraphicChildObject.scalePoint (getParentVectorGraphicSyntax (), width, height, false);
   }
   
   public Point computeElementSize (int width, int height)
   {
      return AbstractVectorGraphicChildObject.scalePoint (getParentVectorGraphicSyntax (), width, height, true);
   }
}
