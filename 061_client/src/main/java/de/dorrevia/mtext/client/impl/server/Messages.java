package de.dorrevia.mtext.client.impl.server;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * English resource bundle for default messages.
 */
public class Messages extends ListResourceBundle {
  private static final String BUNDLE_NAME = "de.dorrevia.mtext.client.impl.server.Messages"; //$NON-NLS-1$
  /**
   * Loaded once at class initialisation for the default locale. Because BUNDLE_NAME is this class,
   * it also serves as the English fallback bundle.
   */
  private static ResourceBundle mResource = ResourceBundle.getBundle(BUNDLE_NAME);
  
  /**
   * Name of the post box folder.
   */
  public static final String POSTBOX_FOLDER_NAME = "POSTBOX_FOLDER_NAME";
  
  /**
   * Name of the group box folder.
   */
  public static final String GROUPBOX_FOLDER_NAME = "GROUPBOX_FOLDER_NAME";

  /**
   * Name of root folder of file based document tree.
   */
  public static final String DOCUMENT_TREE_FOLDER_NAME = "DOCUMENT_TREE_FOLDER_NAME";

  /**
   * Message for an invalid signon.
   */
  public static final String INVALID_SIGNON = "INVALID_SIGNON";
  
  /**
   * Replaces the static bundle, so the new locale applies to every later caller, not just the
   * current one.
   */
  public static void setLocale(Locale aLocale) {
    mResource = ResourceBundle.getBundle(BUNDLE_NAME, aLocale);
  }
	
  /**
   * Return the resource bundle for this component.
   * @return Resource bundle used
   */
  public static ResourceBundle getBundle() {
    return mResource;
  }
	
  /**
   * Returns formatted string from specified message.
   * @param aId The message key.
   * @param params List of parameters replacing occurrences of {0} .. {n}.
   * @return Corresponding text string.
   */
  public static final String formatMessage(String aId, Object[] params) {
    try {
      // MessageFormat treats apostrophes as quotes and braces as placeholders. A missing key
      // returns the key itself instead of throwing.
      return MessageFormat.format(mResource.getString(aId), params);
    }
    catch (MissingResourceException e) {
      return aId;
    }
  }

  /**
   * Returns formatted string from specified message.
   * @param aId The message key.
   * @return Corresponding text string.
   */
  public static final String formatMessage(String aId) {
    try {
      // No MessageFormat here, so braces and apostrophes come back unchanged.
      return mResource.getString(aId);
    }
    catch (MissingResourceException e) {
      return aId;
    }
  }

  /**
   * Keys are the constants above; the second column holds the English default texts.
   */
  private static final Object[][] contents = new String[][]
    {
      {POSTBOX_FOLDER_NAME,      "Post Box"},
      {GROUPBOX_FOLDER_NAME,     "Group Post Box"},
      {DOCUMENT_TREE_FOLDER_NAME, "Document Tree"},
      {INVALID_SIGNON,      "Your login is no longer valid. Please reconnect to the server."},
    };

  @Override
  public Object[][] getContents() {
    return contents;
  }

}
