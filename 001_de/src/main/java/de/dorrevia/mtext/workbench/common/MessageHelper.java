package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Wraps one resource bundle. Lookups never throw MissingResourceException; a missing key falls
 * back to the key text itself.
 */
public class MessageHelper {
  private final ResourceBundle mBundle; 
  
  public MessageHelper(ResourceBundle bundle) {
    mBundle = bundle;
  }
  
  /**
   * @param key
   * @return <code>true</code> if the key <code>key</code> is specified in the resource bundle, otherwise <code>false</code>
   */
  public boolean isDefined(String key) {
    try {
      mBundle.getString(key);
      return true;
    } catch (MissingResourceException e) {
      return false;
    }
  }

  /**
   * Returns the message for the message key <code>key</code>. If the Resource Bundle does not contain the message key, the message key is returned
   * @param key
   * @return The message for the message key <code>key</code> or the <code>key</code> value itself
   */
  public String getString(String key) {
    try {
      // The translation prefix is stripped only from messages that were found; the fallback key is
      // returned unchanged.
      return Localizator.stripTranslatePrefix(mBundle.getString(key));
    } catch (MissingResourceException e) {
      return key;
    }
  }
  

  /**
   * Returns the message for the message key <code>key</code>. If the Resource Bundle does not contain the message key, the message key is returned
   * @param key
   * @param messageFormat
   * @return The message for the message key <code>key</code> or the <code>key</code> value itself
   */
  public String getString(String key, boolean messageFormat) {
    String result = getString(key);
    if (messageFormat) {
      result = Localizator.escapeForMessageFormat(result);
    }
    return result;
  }

  /**
   * Formats the resource bundle <code>bundle</code> message specified with <code>key</code> with the parameter <code>parameters</code>.
   * 
   * @param key for the message
   * @param parameters to be used instead of the string placeholders
   * @return the formatted message
   */
  public String format(String key, Object ... parameters ) {
    // Uses the variant escaped for MessageFormat. A missing key is formatted as the key text
    // itself.
    return MessageFormat.format(getString(key, true), parameters);
  }

  public ResourceBundle getBundle() {
    return mBundle;
  }
}
