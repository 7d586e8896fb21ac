/*
 * Computes bounding rectangles for graphic elements by uniting the bounds of the direct children
 * that are themselves graphic objects, optionally starting from a parent rectangle. Each child's
 * own getBounds decides how deep the union reaches.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Base class for graphic syntax elements that have a bounding box.
 */
public abstract class GrfObjectSyntax
   extends ComplexMTextSyntax
   implements IGrfObjectSyntaxElement
{
   static final Point EMPTY_SIZE=new Point(-1,-1);
   
   public GrfObjectSyntax(ISyntaxElement parent,ISourceCode sourceCode)
   {
      super(parent,sourceCode);
   }

   /**
    * From IGrfObjectSyntaxElement:
    * Answers the bounds (as rectangle) of the object tree.
    */
   public Rectangle getBounds()
   {
      return getBounds(this,null);
   }
   
   /**
    * Children that do not implement IGrfObjectSyntaxElement are ignored. The result is built as
    * left, top, width, height from the extreme edges. For example, children spanning left 0 to
    * right 10 and left 5 to right 15 give left 0 and width 15.
    */
   public static Rectangle getBounds(ISyntaxElement element,Rectangle parentBounds)
   {
      int cnt=element.getChildCount();
      int xmin=Integer.MAX_VALUE,ymin=Integer.MAX_VALUE,xmax=Integer.MIN_VALUE,ymax=Integer.MIN_VALUE;
      
      // in case a seed was provided by the parent element:
      
      if (parentBounds!=null)
      {
         xmin=Math.min(parentBounds.getLeft(),xmin);
         ymin=Math.min(parentBounds.getTop(),ymin);
      
         xmax=Math.max(parentBounds.getRight(),xmax);
         ymax=Math.max(parentBounds.getBottom(),ymax);
      } 
      
      for (int i=0;i<cnt;i++)
      {
         ISyntaxElement child=element.getChild(i);
         
         if (child instanceof IGrfObjectSyntaxElement)
         {
            Rectangle bounds=((IGrfObjectSyntaxElement)child).getBounds();
   
            xmin=Math.min(bounds.getLeft(),xmin);
            ymin=Math.min(bounds.getTop(),ymin);
            
            xmax=Math.max(bounds.getRight(),xmax);
            ymax=Math.max(bounds.getBottom(),ymax);
         }
      }
      
      return new Rectangle(xmin,ymin,xmax-xmin,ymax-ymin);
   }

}
