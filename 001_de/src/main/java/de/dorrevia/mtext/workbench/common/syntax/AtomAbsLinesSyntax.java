/*
 * Syntax node for an .ABS command that carries a line count and a count of previous line feeds.
 * generateLine builds the text from both values. Each setter changes a value only when it differs,
 * then marks the node modified, regenerates the snippet and fires a property-change event. The
 * generic property interface maps "lineCount" and "previousLines" onto those setters and getters,
 * with parallel arrays giving names, types and categories.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for .ABS LINES commands.
 * <p>
 *
 */
public final class AtomAbsLinesSyntax extends AtomMTextSyntax
{
   /**
    * Number of lines.
    */
   private int mLineCount;

   /**
    * Number of previous line feeds.
    */
   private int mPreviousLines;
         
   /**
    * Constructor.
    * <p>
    * @param parent parent command block
    * @param snippet snippet for the line
    * @param count number of lines
    * @param previousLines number of previous line feeds
    */
   public AtomAbsLinesSyntax(ISyntaxElement parent, ISourceSnippet snippet, 
         int count, int previousLines)
   {
      // The tag is the class-name prefix followed by the result of uniqueTagIdent.
      super(parent, snippet, MTextCommand.ABS, "AtomAbsLinesSyntax" + 
            uniqueTagIdent());
      mLineCount = count;
      mPreviousLines = previousLines;
   }

   @Override
   String generateLine()
   {
      // An empty node produces no line at all.
      if (isEmpty())
      {
         return null;
      }
      
      StringBuffer result = new StringBuffer();
      result.append(".ABS ");
      result.append(mLineCount);
      // Text such as ".ABS 3" is followed by whatever ifGreaterZero returns for mPreviousLines
      // with a space separator.
      result.append(ifGreaterZero(mPreviousLines, " "));
      
      return result.toString();
   }
   
   /**
    * Liefert die Anzahl Zeilen.
    * <p>
    * @return Anzahl Zeilen
    */
   public int getLineCount()
   {
      return mLineCount;
   }
  
   /**
    * Plain inequality test; setLineCount uses it to skip updates that change nothing.
    */
   public boolean isLineCountChanged(int lineCount)
   {
      if (mLineCount != lineCount)
      {
         return true;
      }
      return false;
   }
   
   /**
    * Setzt die Anzahl Zeilen.
    * @param lineCount 
    */
   public void setLineCount(int lineCount)
   {
      if (isLineCountChanged(lineCount))
      {
         mLineCount = lineCount;
         // By the time the event fires, the node is marked modified and its snippet regenerated
         // with the new count.
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "lineCount");
      }
   }
   
   /**
    * Liefert die Anzahl Zeilenvorschübe.
    * <p>
    * @return Anzahl Zeilenvorschübe
    */
   public int getPreviousLines()
   {
      return mPreviousLines;
   }
  
   public boolean isPreviousLinesChanged(int previousLines)
   {
      if (mPreviousLines != previousLines)
      {
         return true;
      }
      return false;
   }
   
   /**
    * Setzt die Anzahl Zeilenvorschübe.
    * @param previousLines 
    */
   public void setPreviousLines(int previousLines)
   {
      if (isPreviousLinesChanged(previousLines))
      {
         mPreviousLines = previousLines;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "previousLines");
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
      if ("lineCount".equals(propertyName))
      {
         // Counts are boxed by toObject; unknown names give null without asking the superclass.
         return toObject(getLineCount());
      }
      else if ("previousLines".equals(propertyName))
      {
         return toObject(getPreviousLines());
      }
      else
      {
         return null;
      }
   }
   
   @Override
   public void setPropertyValue(String propertyName, Object value)
   {
      if ("lineCount".equals(propertyName))
      {
         setLineCount(intValue(value));
      }
      // Two separate checks rather than else-if; since the names differ, at most one setter runs,
      // and unknown names are ignored.
      if ("previousLines".equals(propertyName))
      {
         setPreviousLines(intValue(value));
      }
   }
   
   /**
    * Names, classes and categories are parallel by index: "lineCount" and "previousLines" are both
    * int with a null category.
    */
   private static final String[] PROPERTY_NAMES = {
      "lineCount",
      "previousLines"
   };
   
   /**
    * Both category entries stay null.
    */
   private static final String[] PROPERTY_CATEGORIES = new String[2];

   private static final Class[] PROPERTY_CLASSES = {int.class, int.class};         
   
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
