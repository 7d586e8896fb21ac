/*
 * Looks up localized PCL viewer texts in a resource bundle, strips a leading translator marker,
 * and returns the key wrapped in exclamation marks when no entry exists.
 */
package de.dorrevia.mtext.workbench.pclviewer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  private static final String BUNDLE_NAME =
      "de.dorrevia.mtext.workbench.pclviewer.messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE =
      ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  public static String getString(String key) {
    try {
      return getBundleString(key);
    } catch (MissingResourceException e) {
      // A missing key such as "title" yields "!title!" rather than propagating the exception.
      return '!' + key + '!';  // Help while translating
    }
  }

  protected static String getBundleString(String key) throws MissingResourceException {
    String value = RESOURCE_BUNDLE.getString(key);
    // Remove leading "TRANSLATE: " marker used for translators

    if (value.startsWith("TRANSLATE: ")) {
      // For example, "TRANSLATE: Hello" becomes "Hello".
      value = value.substring("TRANSLATE: ".length());
    }

    return value;
  }
}
