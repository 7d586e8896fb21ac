package de.dorrevia.tools.xml.config.ui.resource;

import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;
import de.dorrevia.tools.xml.config.ui.XMLConfigUIPlugin;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Messages class for configuration UI messages.
 */
public class Messages extends PluginResources implements IPluginResources
{
   private static final String BUNDLE_NAME = "de.dorrevia.tools.xml.config.ui.resource.messages";

   private static final ResourceBundle RESOURCE_BUNDLE;

   /**
    * A failed load is logged, not rethrown, so the class still initializes; RESOURCE_BUNDLE is
    * then null for all later lookups.
    */
   static
   {
      ResourceBundle bundle = null;
      try
      {
         bundle = ResourceBundle.getBundle(BUNDLE_NAME);
      }
      catch(Exception e)
      {
         XMLConfigUIPlugin.logError("Messages", e.getMessage(), e);
      }
      RESOURCE_BUNDLE = bundle;
   }

   public static boolean isDefined(String key)
   {
      try
      {
         RESOURCE_BUNDLE.getString(key);
         return true;
      }
      catch (MissingResourceException e)
      {
         return false;
      }
   }

   /**
    * A key with no entry returns the key itself, so the UI shows the key text instead of failing.
    */
   public static String getString(String key)
   {
      try
      {
         return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
      }
      catch (MissingResourceException e)
      {
         return key;
      }
   }

   /**
    * A null parameter is formatted by MessageFormat as the text "null".
    */
   public static String format(String key, String parameter)
   {
      return format(key, new Object[] { parameter } );
   }

   public static String getString(String key, boolean escapeForMessageFormat)
   {
      String result = getString(key);
      if (escapeForMessageFormat)
      {
         result = Localizator.escapeForMessageFormat(result);
      }
      return result;
   }

   /**
    * Formats the message text stored under the given key.
    */   
   public static String format(String key, Object... parameters)
   {
      // The text is escaped for MessageFormat before it is parsed, then the parameters fill its
      // placeholders.
      return MessageFormat.format(getString(key, true), parameters);
   }
   
   /**
    * Returns the resource bundle for the plugin's messages.
    */
   public static ResourceBundle getBundle()
   {
      return RESOURCE_BUNDLE;
   }
   
   /**
    * Returns the plugin id.
    */
   protected String _getPluginID()
   {
      return "de.dorrevia.tools.xml.config.ui";
   }

   /**
    * Returns the image descriptor for the image path stored under the given key.
    */
   public ImageDescriptor getImageDescriptorForKey(String key)
   {
      // The value under the key is used as the image path; a missing key is itself tried as the
      // path.
      return getImageDescriptor(getString(key));
   }
   
   /**
    * Returns the resource bundle for the plugin's messages.
    */
   public ResourceBundle getResourceBundle(String baseName)
   {
      // baseName is ignored; this plugin's bundle is always returned.
      return RESOURCE_BUNDLE;
   }
   
   /**
    * Returns the image descriptor.
    * If the inherited lookup finds none, the path is resolved relative
    * to this class.
    */
   public ImageDescriptor getImageDescriptor(String imageFilePath)
   {
      ImageDescriptor result = super.getImageDescriptor(imageFilePath);
      if (result == null)
      {
         result = ImageDescriptor.createFromFile(Messages.class, imageFilePath);
      }
      return result;
   }
}
