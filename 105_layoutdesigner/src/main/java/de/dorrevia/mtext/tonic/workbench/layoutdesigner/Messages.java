package de.dorrevia.mtext.tonic.workbench.layoutdesigner;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

/**
 * Helper class for getting translations from resource bundle.
 * 
 */
public class Messages {
  private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.layoutdesigner.messages";

  /**
   * The bundle is loaded when the class is initialised. If it is missing, getBundle throws and no
   * method of this class can be used.
   */
  private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));


  /**
   * Only static access is intended.
   */
  private Messages() {
  }


  /**
   * Check whether a value is defined for the specified key.
   * 
   * @param key - a message key
   * @return <code>true</code> if the key is defined
   */
  public static boolean isDefined(String key) {
    return HELPER.isDefined(key);
  }


  /**
   * Return the value for specified key.
   * 
   * @param key - a message key
   * @return The value assigned to the key.
   */
  public static String getString(String key) {
    return HELPER.getString(key);
  }


  /**
   * Return the value for specified key.
   * 
   * @param key - a message key
   * @param escape - <code>true</code> if the value should be escaped for MessageFormat
   * @return The value assigned to the key.
   */
  public static String getString(String key, boolean escape) {
    return HELPER.getString(key, escape);
  }


  /**
   * Retrieve the message with the given key, and then format it using the specified substitution
   * arguments.
   *
   * @param key        name of the message which will be looked up
   * @param arguments  the arguments to substitute into the message
   *
   * @return formatted string
   */
  public static String format(String key, Object... arguments) {
    return HELPER.format(key, arguments);
  }


  /**
   * Return resource bundle.
   */
  public static ResourceBundle getBundle() {
    return HELPER.getBundle();
  }

}
