/*
 * Syntax node for .ABS BEGIN and .ABS END, with one flag that selects BEGIN when true and END when
 * false. The setter follows the same order as the other .ABS nodes: change check, modification,
 * snippet regeneration and event. The property interface exposes the flag as "sectionStart".
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for .ABS BEGIN and .ABS END commands.
 * <p>
 *
 */
public final class AtomAbsSectionSyntax extends AtomMTextSyntax
{
   /**
    * Section start flag
    */
   private boolean mSectionStart;
   
   /**
    * Constructor.
    * <p>
    * @param parent parent command block
    * @param snippet snippet for the line
    * @param startEnd start/end flag (<code>true</code> for BEGIN)
    */
   public AtomAbsSectionSyntax(ISyntaxElement parent, ISourceSnippet snippet,
         boolean startEnd)
   {
      super(parent, snippet, MTextCommand.ABS, "AtomAbsSectionSyntax" + 
            uniqueTagIdent());
      // The constructor flag is stored unchanged as the section start.
      mSectionStart = startEnd;
   }

   @Override
   String generateLine()
   {
      // Empty nodes produce no line.
      if (isEmpty())
      {
         return null;
      }
      
      StringBuffer result = new StringBuffer();
      result.append(".ABS ");
      // Example: a flag of true yields ".ABS BEGIN", false yields ".ABS END".
      result.append(mSectionStart ? "BEGIN" : "END");
      
      return result.toString();
   }
   
   public boolean isSectionStart()
   {
      return mSectionStart;
   }
  
   public boolean isSectionStartChanged(boolean sectionStart)
   {
      // True only when the flags differ, so setting the current value does nothing.
      return mSectionStart ^ sectionStart;
   }      
   
   /**
    * Setzt das SectionStart-Flag.
    * @param sectionStart das zu setzende SectionStart-Flag
    */
   public void setSectionStart(boolean sectionStart)
   {
      if (isSectionStartChanged(sectionStart))
      {
         mSectionStart = sectionStart;
         // After storing, the node is marked modified and its snippet regenerated before listeners
         // hear about "sectionStart".
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, 
               "sectionStart");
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
      if ("sectionStart".equals(propertyName))
      {
         // Unknown names return null; the superclass is not asked.
         return toObject(isSectionStart());
      }
      else
      {
         return null;
      }
   }
   
   @Override
   public void setPropertyValue(String propertyName, Object value)
   {
      if ("sectionStart".equals(propertyName))
      {
         // Other property names are ignored.
         setSectionStart(booleanValue(value));
      }
   }
   
   private static final String[] PROPERTY_NAMES = {
      "sectionStart"
   };
   
   /**
    * The single category entry is null.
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
