package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.BitmapObjectSyntax;
import de.dorrevia.mtext.workbench.common.syntax.GrfBitmapSyntax;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Fake view point object used to simulate a pfr bitmap. The object uses the
 * above pfr bitmap to calculate its view position. 
 */
public class BitmapZeroPointObject extends SimpleObject
{
   /** Number of device pixel per inch. */
   private static final int DPI = Display.getCurrent().getDPI().x;
   
   /** Current bounds of the bitmap holding the view point. */
   private Rectangle   mBounds           = new Rectangle(0, 0, 0, 0);
   
   /**
    * Constructs a new object.
    * @param aElement the syntax element.
    */
   BitmapZeroPointObject (ISyntaxElement aElement)
   {
      super(aElement);
      updatePosition();
   }
   
   /**
    * Computes the bound's position based on the element's view point position.
    */
   public void updatePosition()
   {
      // Bounds stay unchanged when there is no element, no element bounds or no view position.
      BitmapObjectSyntax element = (BitmapObjectSyntax) getElement();
      
      if (element != null)
      {
         Point viewPosition = element.getViewPosition();
         de.dorrevia.mtext.editor.device.Rectangle size = element.getBounds();
         if (size != null)
         {
            Point bitmapPosition;
            // Only relative positions of a GrfBitmapSyntax are in MText units and are converted to
            // twips. All other positions are used as they are.
            if (element.isPositionRelative()
               && element instanceof GrfBitmapSyntax)
            {
               bitmapPosition = new Point(Constants.mtextToTwipsX(
                  size.getLeft(), true), Constants.mtextToTwipsY(size.getTop(),
                  element.getLineHeight()));
            }
            else
            {
               bitmapPosition = new Point(size.getLeft(), size.getTop());
            }
            
            if (viewPosition != null)
            {
               // The location is the view point's offset from the bitmap. For example, view x 2000
               // and bitmap left 500 give 1500.
               mBounds.x = viewPosition.getX() - bitmapPosition.getX();
               mBounds.y = viewPosition.getY() - bitmapPosition.getY();
            }
         }
      }
   }
   
   /**{@inheritDoc}*/
   @Override
   public Rectangle getOriginalBounds()
   {
      return mBounds;
   }
   
   /**
    * Updates the bounds to the correct size.
    * @param aImage the image of the owning pfr bitmap.
    */
   public void updateBoundsFromImage(Image aImage)
   {
      if (aImage != null)
      {
         org.eclipse.swt.graphics.Rectangle bounds = aImage.getBounds();
         // The DPI comes from Display.getCurrent(), which is null off the SWT UI thread, so this
         // class must first be loaded on that thread. The horizontal DPI is used for both axes: 96
         // pixels at 96 DPI give one inch.
         int width = Constants.inchToTwipsI((double) bounds.width / (double) DPI);
         int height = Constants.inchToTwipsI((double) bounds.height / (double) DPI);
         mBounds.setSize(width, height);
      }
   }

   /**
    * Updates the element of this object. Recalculates the object's position.
    * @param aElement the syntax element. 
    */
   @Override
   void setElement (ISyntaxElement aElement)
   {
      super.setElement(aElement);
      // The position is recomputed because it depends entirely on the new element.
      updatePosition();
   }

   /**
    * This object cannot be inserted so this method does nothing but return
    * null.
    * @return null.
    */
   @Override
   ISyntaxElement createDefaultData ()
   {
      // Returning null means this object can never be inserted.
      return null;
   }

   /**
    * This object can't be moved.
    * @param aBounds the new bounds.
    */
   @Override
   public void setBounds (Rectangle aBounds)
   {

   }

   /**
    * This fake object doesn't have a name.
    * @return Empty string.
    */
   @Override
   public String getDisplayName ()
   {
      return ""; //$NON-NLS-1$
   }

}
