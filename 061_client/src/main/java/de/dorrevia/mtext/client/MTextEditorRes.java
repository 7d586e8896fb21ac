/*
 * Supplies the client's localized texts and icon paths as a list resource bundle, and formats them
 * through one static, shared bundle. The class does two jobs. It is the bundle implementation
 * whose getContents yields the English entries. It is also the helper whose static mResource
 * answers formatMessage calls. mResource is loaded for the default locale when the class loads and
 * is replaced by setLocale. A lookup that finds no key returns the key itself, so a missing text
 * shows up as its key instead of an exception.
 */
package de.dorrevia.mtext.client;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MTextEditorRes
   extends ListResourceBundle
{
   /**
    * Relative prefix joined to the icon file names below, giving for example
    * resources/appicon.gif; how that path is resolved is up to the code that reads the icon
    * entries.
    */
   public final static String packagePath = "resources/";
   
   /**
    * Each key constant holds its own name as its value, so the constant and the bundle key read
    * the same.
    */
   public static final String LOGIN_TITLE = "LOGIN_TITLE";
   public static final String LOGIN_ERROR_TITLE = "LOGIN_ERROR_TITLE";
   public static final String LOGIN_ERROR_MESSAGE = "LOGIN_ERROR_MESSAGE";
   public static final String LOGIN_DENY_TITLE = "LOGIN_DENY_TITLE";
   public static final String LOGIN_DENY_MESSAGE = "LOGIN_DENY_MESSAGE";
   public static final String LOGIN_INVALID_HOME_FOLDER_MESSAGE = "LOGIN_INVALID_HOME_FOLDER_MESSAGE";
   
   public static final String SPLASH_ICON = "SPLASH_ICON";
   public static final String APPLICATION_ICON = "APPLICATION_ICON";
   
   public static final String ERROR_FOLDER_INFO_FOLDER_DELETED = "ERROR_FOLDER_INFO_FOLDER_DELETED";
   public static final String ERROR_FOLDER_INFO_INSTANCE_CLOSED = "ERROR_FOLDER_INFO_INSTANCE_CLOSED";
   public static final String ERROR_FOLDER_INFO_LIST_TOO_BIG = "ERROR_FOLDER_INFO_LIST_TOO_BIG";
   public static final String ERROR_DOCUMENT_INFO_FOLDER_DELETED = "ERROR_DOCUMENT_INFO_FOLDER_DELETED";
   public static final String ERROR_DOCUMENT_INFO_CONNECTION_FAILED = "ERROR_DOCUMENT_INFO_CONNECTION_FAILED";
   public static final String ERROR_DOCUMENT_INFO_INSTANCE_CLOSED = "ERROR_DOCUMENT_INFO_INSTANCE_CLOSED";

   public static final String ERROR_INVALID_DOCUMENT_PASSWORD = "ERROR_INVALID_DOCUMENT_PASSWORD";
   public static final String ERROR_INSUFFICIENT_DOCUMENT_RIGHTS = "ERROR_INSUFFICIENT_DOCUMENT_RIGHTS";
   public static final String ERROR_NO_SUCH_DOCUMENT = "ERROR_NO_SUCH_DOCUMENT";
   
   public static final String ERROR_LOGIN_PROVIDER_CONNECT_FAILED = "ERROR_LOGIN_PROVIDER_CONNECT_FAILED";

   /**
    * Equals this class's fully qualified name, so ResourceBundle.getBundle can instantiate this
    * class as the base bundle and pick a locale-specific sibling class when one exists.
    */
   private static final String BUNDLE_NAME = "de.dorrevia.mtext.client.MTextEditorRes";

   /**
    * Static and shared by every caller. setLocale swaps it for all of them at once; until then it
    * reflects the JVM default locale at class load.
    */
   private static ResourceBundle mResource = ResourceBundle.getBundle( BUNDLE_NAME );
    
   public static void setLocale(Locale locale)
   {
      mResource = ResourceBundle.getBundle( BUNDLE_NAME, locale );
   }
    
	public static ResourceBundle getBundle()
	{
      return mResource;
	}
    
   /**
    * Looks up the pattern and fills its {0}-style placeholders through MessageFormat. For example,
    * ERROR_NO_SUCH_DOCUMENT with {"a.doc"} yields "Resource a.doc could not be found.". A missing
    * key returns messageId unformatted.
    */
   public static final String formatMessage( String messageId, Object[] parameters )
   {
      try
      {
         return MessageFormat.format(mResource.getString(messageId), parameters);
      }
      catch(MissingResourceException ex)
      {
         return messageId;
      }
   }
   
   /**
    * Returns the raw text without MessageFormat, so placeholders such as {0} stay literal; use the
    * two-argument overload for texts that take parameters.
    */
   public static final String formatMessage( String messageId )
   {
      try
      {
         return mResource.getString(messageId);
      }
      catch(MissingResourceException ex)
      {
         return messageId;
      }
   }
   
	/**
	 * Declared Object[][] as getContents requires, but built as String[][], so every value is a
	 * String and getString works for each key.
	 */
	private static final Object[][] contents = new String[][]
	{
      { LOGIN_TITLE, "M/TEXT Login" },
      { LOGIN_ERROR_TITLE, "Invalid login" },
      { LOGIN_ERROR_MESSAGE, "Invalid login name or password"},
      { LOGIN_DENY_TITLE, "Login denied" },
      { LOGIN_DENY_MESSAGE, "Login denied because of missing permission" },
      { LOGIN_INVALID_HOME_FOLDER_MESSAGE, "Login denied. Home folder configuration is invalid.\nPlease contact your system administrator."},

      { APPLICATION_ICON, packagePath + "appicon.gif" },
      { SPLASH_ICON, packagePath + "ClientSplash.png" },

      { ERROR_FOLDER_INFO_FOLDER_DELETED, "Error retrieving folder information. Folder {0} has already been deleted." },
      { ERROR_FOLDER_INFO_INSTANCE_CLOSED, "Error retrieving folder information. M/TEXT client instance has already been closed." },
      { ERROR_FOLDER_INFO_LIST_TOO_BIG, "Error retrieving document information. The document list is too big." },
      { ERROR_DOCUMENT_INFO_FOLDER_DELETED, "Error retrieving document information. Folder {0} has already been deleted." },
      { ERROR_DOCUMENT_INFO_CONNECTION_FAILED, "Error retrieving document information. Connection to M/TEXT server failed." },
      { ERROR_DOCUMENT_INFO_INSTANCE_CLOSED, "Error retrieving document information. M/TEXT client instance has already been closed." },

      { ERROR_INVALID_DOCUMENT_PASSWORD, "Cannot open the document {0} for reading. Password is invalid." },
      { ERROR_INSUFFICIENT_DOCUMENT_RIGHTS, "You do not have sufficient rights to read {0}." },
      { ERROR_NO_SUCH_DOCUMENT, "Resource {0} could not be found." },
      
      { ERROR_LOGIN_PROVIDER_CONNECT_FAILED,  "Login to M/TEXT failed with the message \n\"{0}\"." }      
   };
 
	/**
	 * Returns the shared array itself, not a copy.
	 */
	@Override
	public Object[][] getContents()
	{
		return contents;
	}
}
