package de.dorrevia.mtext.workbench.product;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * EN: Product specific strings and a replace method.
 * <p>
 * DE: Produktspezifische Strings und eine replace-Methode.
 */
public class Messages {

   private static final String          BUNDLE_NAME     = "de.dorrevia.mtext.workbench.product.messages"; //$NON-NLS-1$
   /**
    * The bundle is loaded once, when the class is initialised; if it cannot be found, class
    * initialisation fails and no method of this class can be used.
    */
   private static final ResourceBundle  RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

   private Messages() {
      // nothing
   }

   /**
    * EN: Get the resource string with the given key.
    * <p>
    * DE: Resource-String mit dem gegebenen Schlüssel abrufen.
    * 
    * EN:
    * @param key
    *      key
    * 
    * EN:
    * @return
    *      string
    */
   public static String getString(String key) {
      try {
         // The prefix is stripped only from values that were found; the fallback below is returned
         // as it is.
         return CommonPlugin.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
      }
      catch (MissingResourceException e) {
         // A missing key returns "!key!" instead of throwing, so an absent translation shows up in
         // the UI rather than breaking the caller.
         return '!' + key + '!';
      }
   }

   /**
    * EN: Get the resource string with the given key.
    * <p>
    * DE: Resource-String mit dem gegebenen Schlüssel abrufen.
    * 
    * EN:
    * @param key
    *      key
    * 
    * EN:
    * @param escapeForMessageFormat
    *      if {@code  true}  then escape every '{' or '}' with doubling them, because the text should be formatted by a {@link MessageFormat}
    * 
    * EN:
    * @return
    *      string
    */
   public static String getString(String key, boolean escapeForMessageFormat) {
      String result = getString(key);
      if (escapeForMessageFormat) {
         result = CommonPlugin.escapeForMessageFormat(result);
      }
      return result;
   }

   public static String format(String key, Object... parameters) {
      return MessageFormat.format(getString(key, true), parameters);
   }

}
