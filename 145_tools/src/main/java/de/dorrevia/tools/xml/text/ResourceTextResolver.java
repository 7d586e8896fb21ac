package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.extension.XMLConfigurationExtensionResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Node;

/**
 * The resource text resolver is designed to resolve the text of a nested expression by a resource
 * text value.
 */
public class ResourceTextResolver extends AbstractTextResolver
{
   /**
    * Keys already reported as missing, kept per manager and used as a set (the values are null).
    * Inner keys are held weakly, so an entry may vanish once its string is no longer referenced,
    * and the warning then repeats.
    */
   private static Map<TextResolverManager, Map<String, Object>> mMissingKeys = new HashMap<TextResolverManager, Map<String, Object>>(13);

   private static Map<String, Object> getMissingKeys(TextResolverManager textResolverManager)
   {
      Map<String, Object> result = mMissingKeys.get(textResolverManager);
      if (result == null)
      {
         result = new WeakHashMap<String, Object>(128);
         mMissingKeys.put(textResolverManager, result);
      }
      return result;
   }

   private Map<String, Object> getMissingKeys()
   {
      return getMissingKeys(getTextResolverManager());
   }

   private String mResolvedText = null;

   private boolean mIsFixed;

   public ResourceTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
   {
      super(textResolverManager, subTextResolver);

      // Only a constant sub-expression gives the same key on every call, which is what makes
      // caching valid.
      mIsFixed = subTextResolver instanceof StringTextResolver;
   }

   /**
    * The result is cached per instance if the resource key is a constant string.
    */
   public String resolveText(String uri, Node node)
   {
      String result;
      // A null result leaves mResolvedText null, so null results are recomputed on each call.
      if (mResolvedText == null)
      {
         result = super.resolveText(uri, node);
         if (mIsFixed)
         {
            // caching is possible
            mResolvedText = result;
         }
      }
      else
      {
         result = mResolvedText;
      }

      return result;
   }

   protected String doResolveText(String uri, Node node, String expressionText)
   {
      String result;
      // A null or blank key gives "" without any lookup.
      if (expressionText != null && !StringUtilities.isEmptyWithIgnoreWhiteSpace(expressionText))
      {
         // Passes false so a missing key is handled below instead of being logged here.
         result = getTextResolverManager().getResourceBundleText(expressionText, false, uri);

         if (result == null)
         {
            result = doResolveTextOnMissingResourceKey(node, expressionText, null);
         }
      }
      else
      {
         result = "";
      }
      return result;
   }

   /**
    * Resolves the text if the expression is no key in a resource bundle. By default it returns the
    * extension display name for the expression or, if there is none, the expression itself and
    * logs the missing resource key (once per Text Resolver Manager).
    * This can be overwritten in a derived class.
    */
   protected String doResolveTextOnMissingResourceKey(Node node, String expressionText, Exception e)
   {
      // resource missing; try the extension display name, else return the unresolved expression
      XMLConfigurationExtensionResolver instance = XMLConfigurationExtensionResolver.getInstance();
      String result = instance.getDisplayName(expressionText);
      if (result == null)
      {
         Map<String, Object> missingKeys = getMissingKeys();
         if (!missingKeys.containsKey(expressionText))
         {
            // This second lookup only gets the warning logged. A null uri lets the manager fall
            // back to its default uri. Marking the key afterwards limits the warning to once per
            // manager.
            getTextResolverManager().getResourceBundleText(expressionText, true, null);

            missingKeys.put(expressionText, null);
         }

         result = expressionText;
      }

      return result;
   }

   private static class ResourceTextResolverFactory extends AbstractTextResolverFactory
      implements ITextResolverFactory
   {
      /**
       * Unlike the other factories here, this one is a single shared instance.
       */
      private static final ResourceTextResolverFactory instance = new ResourceTextResolverFactory();

      public ITextResolver getTextResolver(TextResolverManager textResolverManager, ITextResolver subTextResolver)
      {
         return new ResourceTextResolver(textResolverManager, subTextResolver);
      }
   }

   public static ITextResolverFactory getFactory()
   {
      return ResourceTextResolverFactory.instance;
   }

   public String toString()
   {
      return "Resource Text Resolver (" + getSubTextResolver() + ")";
   }
}
