/*
 * Loads the styles message bundle once when the class initialises, logs any load failure through
 * StyleLayoutPlugin, and keeps the result in RESOURCE_BUNDLE. The static lookups read that bundle
 * and strip the translate prefix through Localizator, and format escapes the text before
 * MessageFormat fills in its parameters. The instance methods serve the plugin-resources contract.
 * Every requested base name gets the same bundle, and image lookups resolve first through the
 * plugin, then relative to this class.
 */
package de.dorrevia.mtext.workbench.styles;

import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

public class Messages extends PluginResources implements IPluginResources {

   private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.styles.messages"; //$NON-NLS-1$

   /**
    * Stays null when getBundle throws, because rb is only reassigned on success.
    */
   private static final ResourceBundle RESOURCE_BUNDLE;
   static {
      ResourceBundle rb = null;
      try {
         rb = ResourceBundle.getBundle(BUNDLE_NAME);
      } catch (Exception ex) {
         StyleLayoutPlugin.logError("Messages", ex.getMessage(), ex);
      }
      RESOURCE_BUNDLE = rb;
   }

   /**
    * Check whether a message for a given key is defined.
    */
   public static boolean isDefined(String key) {
      try {
         RESOURCE_BUNDLE.getString(key);
         return true;
      } catch (MissingResourceException ex) {
         return false;
      }
   }

   public static String getString(String key) {
      try {
         return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
      } catch (MissingResourceException e) {
         // A missing key comes back unchanged, so the key itself is shown as the text instead of
         // an exception being raised.
         return key;
      }
   }

   public static String getString(String key, boolean escapeForMessageFormat) {
      String result = getString(key);
      if (escapeForMessageFormat) {
         result = Localizator.escapeForMessageFormat(result);
      }
      return result;
   }

   public static String format(String key, Object... parameters) {
      // Passes true so Localizator escapes the message before it is used as a MessageFormat
      // pattern for the parameters.
      return MessageFormat.format(Messages.getString(key, true), parameters);
   }

   public static ResourceBundle getBundle() {
      return RESOURCE_BUNDLE;
   }

   @Override
   protected String _getPluginID() {
      return StyleLayoutPlugin.PLUGIN_ID;
   }

   /**
    * Retrieve an image descriptor from an image by a specified resource key.
    * 
    * @param key
    *           resource key.
    * @return image descriptor for specified image resource key.
    */
   public ImageDescriptor getImageDescriptorForKey(String key) {
      // The message value for the key is used as the image file path.
      return getImageDescriptor(Messages.getString(key));
   }

   @Override
   public ResourceBundle getResourceBundle(String baseName) {
      // The base name is ignored.
      return RESOURCE_BUNDLE;
   }

   @Override
   public ImageDescriptor getImageDescriptor(String imageFilePath) {
      // first try to retrieve the resource relative to the plugin
      ImageDescriptor result = super.getImageDescriptor(imageFilePath);
      if (result == null) {
         // Fallback that resolves the path relative to this class's location when the plugin
         // lookup gives nothing.
         result = ImageDescriptor.createFromFile(Messages.class, imageFilePath);
      }
      return result;
   }

}
