package de.dorrevia.tools.xml.text;

import org.w3c.dom.Node;

/**
 * The difference to the ResourceTextResolver is that missing resource keys are not logged as
 * warnings; null is returned for them instead.
 */
public class ResourceNoLogTextResolver extends ResourceTextResolver
{
   public ResourceNoLogTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
   {
      super(textResolverManager, subTextResolver);
   }
   
   /**
    * Skips both the extension display-name fallback and the one-time warning. A null result is
    * never cached by ResourceTextResolver.resolveText, so the lookup repeats on every call.
    */
   protected String doResolveTextOnMissingResourceKey(Node node, String expressText, Exception e)
   {
      return null;
   }
   
   private static class ResourceNoLogTextResolverFactory extends AbstractTextResolverFactory implements ITextResolverFactory
   {
      public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
      {
         return new ResourceNoLogTextResolver(textResolverManager, subTextResolver);
      }
   }
   
   public static ITextResolverFactory getFactory()
   {
      return new ResourceNoLogTextResolverFactory();
   }
}
