package de.dorrevia.mtext.workbench.searchtree;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Messages
 *
 * Provides access to the messages in the properties files
 */
public class Messages
{
   private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.searchtree.messages"; //$NON-NLS-1$

   /**
    * Loaded during class initialization. A missing bundle makes the first use of Messages fail
    * with ExceptionInInitializerError.
    */
   private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
         .getBundle(BUNDLE_NAME);

   /**
    * Private constructor to prevent instantiation.
    */
   private Messages()
   {
   }

   /**
    * Returns the string for the given key or the key enclosed in '!' if no value exists for the key
    * @param pKey Key
    * @return String for the key
    */
   public static String getString(String pKey)
   {
      try
      {
         return de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(pKey));
      }
      catch (MissingResourceException e)
      {
         // Fallback for an absent key: "title" returns "!title!", and no exception reaches the
         // caller.
         return '!' + pKey + '!';
      }
   }

   /**
    * Returns the string for the given key or the key enclosed in '!' if no value exists for the key
    * @param pKey Key
    * @param pEscapeForFormat If true, string is escaped for MessageFormat
    * @return String for the key
    */
   public static String getString(String pKey, boolean pEscapeForFormat)
   {
      String theResult = getString(pKey);
      if (pEscapeForFormat)
         theResult = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(theResult);
      return theResult;
   }

   /**
    * Returns the string with the given resource name formatted with args when args are given
    * @param pResourceName Resource name
    * @return String formatted with arguments or the resource name enclosed in '!' if no entry to the resource name exists
    */
   public static String format(String pResourceName, Object... pArguments)
   {
      return MessageFormat.format(getString(pResourceName,true), pArguments);
   }

   /**
    * Returns the image descriptor with the given relative path
    * @param pRelativePath the relative path name
    * @return The image descriptor
    */
   public static ImageDescriptor getImageDescriptor(String pRelativePath)
   {
      // The path resolves relative to the package of Messages.
      return ImageDescriptor.createFromFile(Messages.class,pRelativePath);
   }
}
