/*
 * Cuts part of the nested text, given as "text,start" or "text,start,length" with a 1-based start.
 */
package de.dorrevia.tools.xml.text;

import org.w3c.dom.Node;

public class SubstringTextResolver extends AbstractTextResolver
{
   public SubstringTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
   {
      super(textResolverManager, subTextResolver);
   }

   protected String doResolveText(String uri, Node node, String expressText)
   {
      // The first comma splits off the text, so the text part cannot itself contain a comma;
      // without any comma the input is returned whole.
      int index = expressText.indexOf(',');
      if (index < 0)
      {
         return expressText;
      }

      String text = expressText.substring(0, index);
      String posText = expressText.substring(index + 1);
      
      int index2 = posText.indexOf(',');
      if (index2 < 0)
      {
         // With only a start, the rest is returned: "Hello,2" gives "ello".
         int startPos = Integer.valueOf(posText);
         return text.substring(startPos-1);
      }
      
      String startPosText = posText.substring(0, index2);
      String endPosText = posText.substring(index2+1);
      
      // Integer.valueOf throws NumberFormatException on non-numeric positions, and out-of-range
      // values make substring throw.
      int startPos = Integer.valueOf(startPosText);
      int len = Integer.valueOf(endPosText);
      int beginIndex = startPos-1;
      // Trace "Hello,2,3": begin 1, end 4, result "ell".
      int endIndex = beginIndex + len;
      return text.substring(beginIndex, endIndex);
   }

   private static class SubstringTextResolverFactory extends AbstractTextResolverFactory implements ITextResolverFactory
   {
      public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
      {
         return new SubstringTextResolver(textResolverManager, subTextResolver);
      }
   }
   
   public static ITextResolverFactory getFactory()
   {
      return new SubstringTextResolverFactory();
   }

   public String toString()
   {
      return "Substring Text Resolver (" + getSubTextResolver() + ")";
   }
}
