/*
 * Represents a rounded rectangle whose bounds, corner radius and id all live on a single DBR child
 * held in mRectangle; fill handling comes from the filled shape base. childAdded keeps only one
 * DBR by removing an earlier one, and childRemoved clears the field when that child goes.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Represents a rounded rectangle markup element.
 */
public class GrfRoundedRectangleSyntax
   extends GrfFilledShapeSyntax
   implements IIdentifiableSyntax
{
   private AtomGrfDbrSyntax mRectangle;
   
   public GrfRoundedRectangleSyntax()
   {
      // The default is an empty rectangle at the origin with radius 0.
      this(null,null,null,null,
           new AtomGrfDbrSyntax(null,null,new Rectangle(0,0,0,0),0,null));
   }
   
   GrfRoundedRectangleSyntax(ISyntaxElement parent,ISourceCode sourceCode,
                                   GrfLineAttributes optionalLineStyle,
                                   GrfFillAttributes optionalFill,
                                   AtomGrfDbrSyntax rectangle)
   {
      // Fill elements are always created here, because this goes through the base constructor's
      // filled variant.
      super(parent,sourceCode,optionalLineStyle,optionalFill);
      transferSnippet(rectangle);
      mRectangle=rectangle;
   }
   
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      
      if (command==mRectangle)
      {
         mRectangle=null;
      }
   }
   
   public void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);
      
      if (command instanceof AtomGrfDbrSyntax)
      {
         if (mRectangle!=null)
         {
            remove(mRectangle,true);
         }
         mRectangle=(AtomGrfDbrSyntax)command;
         transferSnippet(command);
      }
   }
   
   /**
    * Bounds, radius and their setters delegate straight to the DBR element and need it to be
    * present.
    */
   public Rectangle getBounds()
   {
      return mRectangle.getBounds();
   }
   
   public void setBounds(Rectangle bounds)
   {
      mRectangle.setBounds(bounds);
   }
   
   public int getRadius()
   {
      return mRectangle.getRadius();
   }
   
   public void setRadius(int radius)
   {
      mRectangle.setRadius(radius);
   }
   
   // ---------------------------------------------------------------------------
   //  IIdentifiableSyntax interface
   // ---------------------------------------------------------------------------
   
   public String getId(boolean forceGenerate)
   {
      // Returns null when there is no DBR. A generated id is stored on the DBR only when the
      // stored id is empty and forceGenerate is set.
      String id=null;
      
      if (mRectangle!=null)
      {
         id=mRectangle.getId();
         
         if (StringUtilities.isEmpty(id) && forceGenerate)
         {
            id=SyntaxElementIdGenerator.generateId(this);
            mRectangle.setId(id);
         }
      }
      
      return id;
   }

   public void setId(String id)
   {
      if (mRectangle!=null)
      {
         mRectangle.setId(id);
      }
   }

   @Override
   public String getGeneratedIdBase()
   {
      return "rectangle";
   }

}
