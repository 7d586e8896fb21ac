/*
 * Owns a label parser preloaded with factories for the supported block type names, and supplies
 * resolvers with resource bundle texts and XPath access. resolveText parses a pattern and
 * evaluates it against a URI and DOM node in one step. Resource lookups find the editor resources
 * for the URI, fall back to the default URI, and read the named bundle from them.
 */
package de.dorrevia.tools.xml.text;

import de.dorrevia.mtext.util.dom.AbstractXPathEvaluator;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResourcesFactory;
import de.dorrevia.tools.xml.config.ui.editors.XMLEditorUtils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.xpath.XPath;

import org.osgi.framework.BundleException;
import org.w3c.dom.Node;

public class TextResolverManager
{
   /**
    * Type names usable in "${name:body}" blocks; each is registered in the constructor.
    */
   public static final String TEXT_RESOLVER_KEY_RESOURCE = "res";
   
   public static final String TEXT_RESOLVER_KEY_XPATH = "xpath";
   
   public static final String TEXT_RESOLVER_KEY_XPATH_RESOURCE = "xpathres";
   
   public static final String TEXT_RESOLVER_KEY_IF_NO_FIRST_CHILD = "ifNoFirstChild";

   public static final String TEXT_RESOLVER_KEY_IF_FIRST_CHILD = "ifFirstChild";
   
   public static final String TEXT_RESOLVER_KEY_COALESCE_ATTRIBUTE_VALUE = "coalesce-attribute-value";
   
   public static final String TEXT_RESOLVER_KEY_ATTRIBUTE_VALUE = "attribute-value";
   
   public static final String TEXT_RESOLVER_KEY_ATTR = "attr";
   
   public static final String TEXT_RESOLVER_KEY_IF_NULL = "ifNotNull";
   
   public static final String TEXT_RESOLVER_KEY_XPATH_VALUE_LIST = "xpathValueList";
   
   public static final String TEXT_RESOLVER_KEY_IIF = "iif";
   
   public static final String TEXT_RESOLVER_KEY_EXTENSION_DISPLAY_NAME = "extensionDisplayName";

   public static final String TEXT_RESOLVER_KEY_TRIM = "trim";

   public static final String TEXT_RESOLVER_KEY_IF_THEN = "ifThen";

   public static final String TEXT_RESOLVER_KEY_IF_THEN_ELSE = "ifThenElse";

   public static final String TEXT_RESOLVER_KEY_ELEMENT_VALUE = "value";

   public static final String TEXT_RESOLVER_KEY_SUBSTRING = "substring";
   
   /**
    * Name of the bundle read from whichever editor resources the URI selects.
    */
   private String mBundleName;
   private LabelTextParser mLabelTextParser;
   /**
    * Fallback URI used when no editor resources exist for the requested one.
    */
   private String mDefaultUri;
   
   public TextResolverManager(String bundleName, String defaultUri)
   {
      mBundleName = bundleName;
      mDefaultUri = defaultUri;
      
      // The parser is created with this manager, so every resolver it builds can call back into it
      // for texts.
      mLabelTextParser = new LabelTextParser(this);
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_RESOURCE, ResourceTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_XPATH, XPathTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_XPATH_RESOURCE, XPathResourceTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_IF_NO_FIRST_CHILD, NoFirstChildTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_IF_FIRST_CHILD, FirstChildTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_COALESCE_ATTRIBUTE_VALUE, CoalesceAttributeValueTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_ATTRIBUTE_VALUE, AttributeValueTextResolver.getFactory());
      // attr is a second name for the attribute-value factory.
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_ATTR, AttributeValueTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_IF_NULL, IfNotNullTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_XPATH_VALUE_LIST, XPathValueListTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_IIF, IIfNotNullTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_EXTENSION_DISPLAY_NAME, ExtensionDisplayNameTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_TRIM, TrimTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_IF_THEN, IfThenTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_IF_THEN_ELSE, IfThenElseTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_ELEMENT_VALUE, ElementValueTextResolver.getFactory());
      // Same key as above; the map keeps one entry per key, so this put replaces the earlier
      // factory.
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_IIF, IIfNotNullTextResolver.getFactory());
      mLabelTextParser.registerTextResolverFactory(TEXT_RESOLVER_KEY_SUBSTRING, SubstringTextResolver.getFactory());
   }
   
   public LabelTextParser getLabelTextParser()
   {
      return mLabelTextParser;
   }
   
   public ITextResolver parseLabelExpression(String pattern)
   {
      return mLabelTextParser.parseLabelExpression(pattern);
   }
   
   /**
    * Parses the pattern anew on each call; an unknown block type throws IllegalArgumentException
    * before any text is resolved.
    */
   public String resolveText(String pattern, String uri, Node context)
   {
      ITextResolver textResolver = parseLabelExpression(pattern);
      String result = textResolver.resolveText(uri, context);
      return result;
   }

   private ResourceBundle getResourceBundle(String uri)
   {
      IPluginResources pluginResources = PluginResourcesFactory.getEditorResources(uri);
      // if requested editor resources are not available use the default uri
      if (pluginResources == null && !mDefaultUri.equals(uri))
      {
         pluginResources = PluginResourcesFactory.getEditorResources(mDefaultUri);
      }
      
      // Null here makes getResourceBundleText log an error and return null.
      if (pluginResources == null)
      {
         return null;
      }
      ResourceBundle resourceBundle = pluginResources.getResourceBundle(mBundleName);
      return resourceBundle;
   }
   
   public XPath getXPath()
   {
      return DOMUtils.getXPath();
   }
   
   public String getResourceBundleText(String key, boolean logMissing, String uri)
   {
      String result = null;
      // Spaces in keys become underscores, so "Display name" is looked up as "Display_name".
      String findkey = key.replace(' ', '_');
      
      try
      {
         ResourceBundle resourceBundle = getResourceBundle(uri);
         if (resourceBundle == null)
         {
            // Thrown only to reach the catch below, which logs a missing bundle as an error.
            throw new BundleException("Resource bundle not found: " + uri);
         }

         String string = resourceBundle.getString(findkey);
         result = CommonPlugin.stripTranslatePrefix(string);
      }
      catch (MissingResourceException e)
      {
         // A missing key is logged only on request; either way the result stays null, which
         // callers read as key not found.
         if (logMissing)
         {
            logMissingResource(findkey, e);
         }
      }
      catch (BundleException e)
      {
         // log error because of invalid uri
         CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
      }
      // Null on any failure, whether the bundle or the key is missing.
      return result;
   }
   
   /**
    * Logs at warning level; a missing bundle, by contrast, is logged as an error.
    */
   public void logMissingResource(String resourceKey, MissingResourceException e)
   {
      CommonPlugin.logWarning(getClass(), "Resource item for key " + resourceKey + " not found!" + e);
   }

   /**
    * Overridable; by default the evaluator comes from XMLEditorUtils.
    */
   protected AbstractXPathEvaluator getXPathEvaluator()
   {
      return XMLEditorUtils.getXPathEvaluator();
   }
}
