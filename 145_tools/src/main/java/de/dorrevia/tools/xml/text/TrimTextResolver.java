package de.dorrevia.tools.xml.text;

import org.w3c.dom.Node;

/**
 * The trim text resolver is designed to resolve the text of a nested expression after performing
 * a trim function to remove leading and trailing space.
 */
public class TrimTextResolver extends AbstractTextResolver
{
   public TrimTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
   {
      super(textResolverManager, subTextResolver);
   }

   
   @Override
   public String resolveText(String uri, Node node)
   {
      // Trimming applies to the whole resolved result. super.resolveText must not return null
      // here, since trim() is called on it directly.
      String resolvedText = super.resolveText(uri, node);
      return resolvedText.trim();
   }
   
   /**
    * Passes the sub-expression text through; the trimming happens in resolveText.
    */
   protected String doResolveText(String uri, Node node, String expressionText)
   {
      return expressionText;
   }

   private static class TrimTextResolverFactory extends AbstractTextResolverFactory implements ITextResolverFactory
   {
      public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
      {
         return new TrimTextResolver(textResolverManager, subTextResolver);
      }
   }
   
   public static ITextResolverFactory getFactory()
   {
      return new TrimTextResolverFactory();
   }

   public String toString()
   {
      return "Trim Text Resolver (" + getSubTextResolver() + ")";
   }
}
