/*
 * Looks up localized strings in the bundle's messages resource, strips the translate prefix and
 * can fill in MessageFormat parameters.
 */
package de.dorrevia.mtext.workbench.debug;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
  private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.debug.messages";

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages()
  {
  }

  public static String getString(String key)
  {
    try
    {
      return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
    }
    catch (MissingResourceException e)
    {
      // A missing key does not throw; it comes back wrapped in exclamation marks, e.g. key Foo
      // gives "!Foo!", so the gap shows up in the UI.
      return '!' + key + '!';
    }
  }

  public static String getString(String key, boolean escapeForMessageFormat)
  {
    String result = getString(key);
    
    if (escapeForMessageFormat)
      result = Localizator.escapeForMessageFormat(result);

    return result;
  }
  
  public static String format(String key, Object... parameters)
  {
    // The text goes through Localizator.escapeForMessageFormat before MessageFormat fills in the
    // parameters.
    return MessageFormat.format(getString(key, true), parameters);
  }
}
