/*
 * Syntax node for .ABS ON and .ABS OFF, holding one paragraph-protection flag that generateLine
 * writes as ON when set and OFF otherwise. setParagraphProtection acts only on a real change: it
 * stores the flag, marks the node modified, regenerates the snippet and then fires a
 * property-change event. The property interface exposes the flag as the boolean
 * "paragraphProtection".
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for .ABS ON and .ABS OFF commands.
 * <p>
 *
 */
public final class AtomAbsOnOffSyntax extends AtomMTextSyntax
{
   /**
    * true generates ON, false generates OFF.
    */
   private boolean mParagraphProtection;
   
   /**
    * Constructor.
    * <p>
    * @param parent parent command block
    * @param snippet snippet for the line
    * @param paragraphProtection paragraph protection flag
    */
   public AtomAbsOnOffSyntax(ISyntaxElement parent, ISourceSnippet snippet, 
         boolean paragraphProtection)
   {
      super(parent, snippet, MTextCommand.ABS, "AtomAbsOnOffSyntax" + 
            uniqueTagIdent());
      mParagraphProtection = paragraphProtection;
   }

   @Override
   String generateLine()
   {
      // An empty node yields null instead of a line.
      if (isEmpty())
      {
         return null;
      }
      
      StringBuffer result = new StringBuffer();
      result.append(".ABS ");
      result.append(mParagraphProtection ? "ON" : "OFF");
      
      return result.toString();
   }
   
   /**
    * Liefert das Absatzschutzflag.
    * <p>
    * @return Absatzschutzflag
    */
   public boolean isParagraphProtection()
   {
      return mParagraphProtection;
   }
  
   public boolean isParagraphProtectionChanged(boolean paragraphProtection)
   {
      // XOR is true exactly when the two flags differ: true^false and false^true give true, equal
      // flags give false.
      return mParagraphProtection ^ paragraphProtection;
   }      
   
   /**
    * Setzt das Absatzschutzflag.
    * @param paragraphProtection das zu setzende Absatzschutzflag
    */
   public void setParagraphProtection(boolean paragraphProtection)
   {
      if (isParagraphProtectionChanged(paragraphProtection))
      {
         mParagraphProtection = paragraphProtection;
         // Modification, snippet update and event follow the same order as the other .ABS setters,
         // so listeners see the regenerated text.
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "paragraphProtection");
      }
   }   

   @Override
   boolean isGlobalValue()
   {
      return false;
   }

   @Override
   public Object getPropertyValue(String propertyName)
   {
      if ("paragraphProtection".equals(propertyName))
      {
         // The flag is boxed by toObject; any other name returns null.
         return toObject(isParagraphProtection());
      }
      else
      {
         return null;
      }
   }
   
   @Override
   public void setPropertyValue(String propertyName, Object value)
   {
      if ("paragraphProtection".equals(propertyName))
      {
         // booleanValue converts the incoming object; other property names are ignored.
         setParagraphProtection(booleanValue(value));
      }
   }
   
   private static final String[] PROPERTY_NAMES = {
      "paragraphProtection"
   };
   
   /**
    * Single null category, parallel to the single name and the boolean class.
    */
   private static final String[] PROPERTY_CATEGORIES = new String[1];

   private static final Class[] PROPERTY_CLASSES = {boolean.class};         
   
   @Override
   public String[] getPropertyNames()
   {
      return PROPERTY_NAMES;
   }

   @Override
   public Class[] getPropertyClasses()
   {
      return PROPERTY_CLASSES;
   }
   
   @Override
   public String[] getPropertyCategories()
   {
      return PROPERTY_CATEGORIES;
   }
}
