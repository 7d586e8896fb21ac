/*
 * Keeps the fill elements of a shape (a fill color, a fill style and a border flag) in step with
 * the shape's child list, and exposes them as FillAttributes and as border-aware LineAttributes.
 * The constructor seeds the three elements through ensureFill and supplies defaults for any the
 * caller did not pass. childAdded and childRemoved then keep each field pointing at the single
 * current element of its kind. A color element counts as the fill color only when its index string
 * matches the fill style's color index, so childAdded rescans the children for a match whenever a
 * new fill style arrives. clone looks the fill style and fill color up again among the clone's own
 * children.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.HashMap;

/**
 * Abstract base class for all shapes that have the following
 * properties as syntax elements:
 * <ul>
 *   <li>fill color
 *   <li>fill style
 *   <li>draw border
 * </ul>
 */
public abstract class GrfFilledShapeSyntax
   extends GrfShapeSyntax
   implements IGrfFilledShapeSyntaxElement
{
   /**
    * Current fill color, fill style and border elements. Each is null until ensureFill sets it up
    * or childAdded finds it, and is reset to null when that child is removed.
    */
   private AtomGrfRgbCmykSyntax mFillColor;
   private AtomGrfCaaSyntax mFillStyle;
   private AtomGrfApvSyntax mDrawBorder;
   
   private static final int DEFAULT_FILL_COLOR_INDEX=0;
   
   public GrfFilledShapeSyntax(ISyntaxElement parent,ISourceCode sourceCode,
                               GrfLineAttributes optionalLineStyle,
                               GrfFillAttributes optionalFill)
   {
      this(parent,sourceCode,optionalLineStyle,optionalFill,true);
   }
   
   /**
    * When isFilled is false no fill elements are created, so all three fields stay null until
    * matching children are added.
    */
   public GrfFilledShapeSyntax(ISyntaxElement parent,ISourceCode sourceCode,
                               GrfLineAttributes optionalLineStyle,
                               GrfFillAttributes optionalFill,boolean isFilled)
   {
      super(parent,sourceCode,optionalLineStyle);
      
      if (isFilled)
      {
         ensureFill(optionalFill);
      }
   }
   
   protected void childRemoved(ISyntaxElement command)
   {
      super.childRemoved(command);
      
      if (command==mFillColor)
      {
         mFillColor=null;
      }
      else if (command==mFillStyle)
      {
         mFillStyle=null;
      }
      else if (command==mDrawBorder)
      {
         mDrawBorder=null;
      }
   }
   
   /**
    * A color element counts as the fill color only when it is not already the current one and a
    * fill style exists whose numeric color index, as a string, equals the element's index. For
    * example, a fill style with index 3 claims a color element with index "3" but not "03". With
    * no fill style the answer is always false.
    */
   private boolean isCommandForFillColor(ISyntaxElement command)
   {
      boolean result=false;
      
      if ((command instanceof AtomGrfRgbCmykSyntax) && (command!=mFillColor))
      {
         AtomGrfRgbCmykSyntax atomGrfRgbSyntax=(AtomGrfRgbCmykSyntax)command;
         String rgbColorIndex=atomGrfRgbSyntax.getColorIndex();
         
         if (mFillStyle!=null)
         {
            int colorIndex=mFillStyle.getColorIndex();
            
            if (String.valueOf(colorIndex).equals(rgbColorIndex))
            {
               result=true;
            }
         }
      }
      
      return result;
   }
   
   public void childAdded(ISyntaxElement command)
   {
      super.childAdded(command);

      if (isCommandForFillColor(command))
      {
         setFillColorSyntax(command);
      }
      else if (command instanceof AtomGrfCaaSyntax)
      {
         // Only one fill style is kept: an earlier one is removed before the new one is taken over
         // and its snippet transferred.
         if (mFillStyle!=null)
         {
            remove(mFillStyle,true);
         }
         mFillStyle=(AtomGrfCaaSyntax)command;
         transferSnippet(command);
         
         // check if there is already a fill color syntax that matches the newly added fill style
         
         for (int i=0;i<getChildCount();i++)
         {
            ISyntaxElement child=getChild(i);
            
            if (isCommandForFillColor(child))
            {
               setFillColorSyntax(child);
               break;
            }
         }
      }
      else if (command instanceof AtomGrfApvSyntax)
      {
         if (mDrawBorder!=null)
         {
            remove(mDrawBorder,true);
         }
         mDrawBorder=(AtomGrfApvSyntax)command;
         transferSnippet(command);
      }
   }

   /**
    * Replaces the current fill color so that at most one is kept. Callers check the element with
    * isCommandForFillColor first, because the cast fails on any other type.
    */
   private void setFillColorSyntax(ISyntaxElement command)
   {
      if (mFillColor!=null)
      {
         remove(mFillColor,true);
      }
      mFillColor=(AtomGrfRgbCmykSyntax)command;
      transferSnippet(command);
   }
   
   /**
    * Takes the three fill elements from optionalFill and creates a default for each one missing: a
    * solid fill style with index 0, a color whose index string matches the fill style's index with
    * its value from getDefaultColorByIndex, and a border that is drawn. The style is settled
    * before the color because the default color is derived from it.
    */
   void ensureFill(GrfFillAttributes optionalFill)
   {
      AtomGrfRgbCmykSyntax optionalFillColor=null;
      AtomGrfCaaSyntax optionalFillStyle=null;
      AtomGrfApvSyntax optionalBorder=null;
      
      if (optionalFill!=null)
      {
         optionalFillColor=optionalFill.getColor();
         optionalFillStyle=optionalFill.getFillStyle();
         optionalBorder=optionalFill.getDrawBorder();
 
         transferSnippet(optionalFillColor);
         transferSnippet(optionalFillStyle);
         transferSnippet(optionalBorder);
      }
      
      if (optionalFillColor!=null)
      {
         transferSnippet(optionalFillColor);
      }
      
      if (optionalFillStyle==null)
      {
         optionalFillStyle=new AtomGrfCaaSyntax(this,getSnippet(),BrushStyle.BS_SOLID,0);         
      }
      
      // define the default color but only if the user has not provided one already
      
      if (optionalFillColor==null)
      {
         // The default color must carry the same index as the fill style, otherwise
         // isCommandForFillColor would never pair them. For example, a passed style with index 2
         // yields a color with index "2".
         int colorIndex=optionalFillStyle.getColorIndex();
         optionalFillColor=new AtomGrfRgbCmykSyntax(this,getSnippet(),Integer.toString(colorIndex),getDefaultColorByIndex(colorIndex));
      }
      if (optionalBorder==null)
      {
         optionalBorder=new AtomGrfApvSyntax(this,getSnippet(),true);
      }
      
      mFillColor=optionalFillColor;
      mDrawBorder=optionalBorder;
      mFillStyle=optionalFillStyle;
      // The fill style is told to insert after the fill color's tag.
      mFillStyle.setInsertAt(InsertionPoint.AFTER_TAG);
      mFillStyle.setInsertionTag(mFillColor.getTag());
   }
   
   public FillAttributes getFillAttributes()
   {
      // Falls back to FillAttributes.DEFAULT when either the style or the color is missing, as on
      // an unfilled shape. Otherwise the style combines its own settings with the color's value.
      return (mFillStyle==null || mFillColor==null) ? FillAttributes.DEFAULT :
      mFillStyle.getFillAttributes(mFillColor.getColor(),true);
   }
   
   /**
    * Each part is updated only if it is present. value must be non-null whenever a fill color
    * exists.
    */
   public void setFillAttributes(FillAttributes value)
   {
      if (mFillStyle!=null)
      {
         mFillStyle.setFillAttributes(value);
      }
      if (mFillColor!=null)
      {
         mFillColor.setColor(value.getFillColor());
      }
   }

   /**
    * A none pen style is not passed on to the line element. It is stored as a solid pen with the
    * border switched off, and getLineAttributes turns it back into none. Without a border element
    * setDrawBorder does nothing, so on such a shape PS_NONE is read back as PS_SOLID.
    */
   public void setLineAttributes(LineAttributes value)
   {
      // line style == none pen style:
      
      if (PenStyle.PS_NONE.equals(value.getLineStyle()))
      {
         value=value.getModified(null,PenStyle.PS_SOLID,null,null,null,null);
         setDrawBorder(false);
      }
      else
      {
         setDrawBorder(true);
      }
      
      super.setLineAttributes(value);
   }
   
   public LineAttributes getLineAttributes()
   {
      LineAttributes result=super.getLineAttributes();
      
      // Reverses setLineAttributes: when the border is off, the result reads as PS_NONE whatever
      // pen style is stored.
      if (!isDrawBorder())
      {
         result=result.getModified(null,PenStyle.PS_NONE,null,null,null,null);
      }
      
      return result;
   }
   
   public boolean isDrawBorder()
   {
      // With no border element the border counts as drawn.
      return mDrawBorder==null ? true : mDrawBorder.isBorder();
   }
   
   public void setDrawBorder(boolean value)
   {
      if (mDrawBorder!=null)
      {
         mDrawBorder.setBorder(value);
      }
   }
   
   /**
    * The context is keyed by element tags. The check is skipped unless both a fill color and a
    * fill style exist, and it runs before the base update.
    */
   public void update(HashMap context)
   {
      // if the fill color differs from the previous value held by the
      // context, remove the fill style from the context
      
      if ((mFillColor!=null) && (mFillStyle!=null) &&
          (!mFillColor.comparePreviousValue(context.get(mFillColor.getTag())))) 
      {
        context.remove(mFillStyle.getTag());
      }
      
      super.update(context);
   }
   
   public Object clone()
   {
      // The clone's fields come from the base clone. fixFillStyleSyntax then looks up the fill
      // style and fill color again among the clone's own children.
      GrfFilledShapeSyntax result=(GrfFilledShapeSyntax)super.clone();
      result.fixFillStyleSyntax();
      return result;
   }
   
   /**
    * Takes the first fill style child, then the first color child that matches its index. The
    * style has to be found first because the color match depends on it.
    */
   private void fixFillStyleSyntax()
   {
      for (int i=0;i<getChildCount();i++)
      {
         ISyntaxElement child=getChild(i);
         if (child instanceof AtomGrfCaaSyntax)
         {
            mFillStyle=(AtomGrfCaaSyntax)child;
            break;
         }
      }
      
      for (int i=0;i<getChildCount();i++)
      {
         ISyntaxElement child=getChild(i);
         
         if (isCommandForFillColor(child))
         {
            setFillColorSyntax(child);
            break;
         }
      }
   }

}
