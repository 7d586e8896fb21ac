/*
 * Holds a .LIN command with one int line number and renders it as ".LIN n". It follows the same
 * pattern as the other commands: a change test, then a setter that calls modified(),
 * updateSnippet(true) and firePropertyChangeEvent, plus name-based property access and one-entry
 * property arrays.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomLinSyntax extends AtomMTextSyntax
{
   /**
    * This is a primitive int, so it defaults to 0 and never holds null. The change test below is
    * therefore a plain comparison.
    */
   private int mLineNumber;
   
   public AtomLinSyntax(ISyntaxElement parent, ISourceSnippet snippet,
                        int lineNumber)
   {
      super(parent, snippet, MTextCommand.LIN, "AtomLinSyntax" + uniqueTagIdent());
      mLineNumber = lineNumber;
   }

   /**
    * StringBuffer.append(int) writes the decimal form. For example, 12 gives ".LIN 12" and -3
    * gives ".LIN -3". The method returns null when isEmpty() reports true.
    */
   String generateLine()
   {
      if (isEmpty())
         return null;
      
      StringBuffer result = new StringBuffer();
      result.append(".LIN ");
      result.append(mLineNumber);
      return result.toString();
   }
   
   public int getLineNumber()
   {
      return mLineNumber;
   }
   
   public boolean isLineNumberChanged(int newValue)
   {
      if (mLineNumber != newValue)
         return true;
      else
         return false;
   }
   
   /**
    * Setting the same number skips all notification. Otherwise the field is updated first, so the
    * calls that follow see the new value.
    */
   public void setLineNumber(int newValue)
   {
      if (isLineNumberChanged(newValue))
      {
         mLineNumber = newValue;
         modified();
         updateSnippet(true);
         firePropertyChangeEvent(this, this, "lineNumber");
      }
   }
   
   boolean isGlobalValue()
   {
      return false;
   }
   
   public Object getPropertyValue(String propertyName)
   {
      if ("lineNumber".equals(propertyName))
         return toObject(getLineNumber());
      return null;
   }
   
   public void setPropertyValue(String propertyName, Object value)
   {
      // The value goes through intValue before reaching the setter, rather than through a cast
      // like the object-typed properties in other commands.
      if ("lineNumber".equals(propertyName))
         setLineNumber(intValue(value));
   }
   
   private static final String[] PROPERTY_NAMES = new String[] { "lineNumber", };
   /**
    * The only category entry stays null, so "lineNumber" has no category.
    */
   private static final String[] PROPERTY_CATEGORIES = new String[1];
   private static final Class[] PROPERTY_CLASSES = new Class[] { int.class, };
   
   public String[] getPropertyNames()
   {
      return PROPERTY_NAMES;
   }
   
   public Class[] getPropertyClasses()
   {
      return PROPERTY_CLASSES;
   }
   
   public String[] getPropertyCategories()
   {
      return PROPERTY_CATEGORIES;
   }
}
