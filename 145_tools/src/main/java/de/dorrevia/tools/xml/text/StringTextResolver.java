package de.dorrevia.tools.xml.text;

import org.w3c.dom.Node;

/**
 * Constant text. ResourceTextResolver caches its result only when its sub-resolver is of this
 * type.
 */
public class StringTextResolver implements ITextResolver
{
   private String mText;
   
   public StringTextResolver(String aText)
   {
      mText = aText;
   }
  
   public String resolveText(String uri, Node aNode)
   {
      // ignore node - it is not used for string value resolving
      return mText;
   }

   public String toString()
   {
      return mText;
   }
}
