package de.dorrevia.mtext.workbench.subversion.wizards;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the Subversion wizard.
 */
public class Messages
{
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("de.dorrevia.mtext.workbench.subversion.wizards.messages"); //$NON-NLS-1$

  private Messages()
  {
  }

  public static String getString(String key)
  {
    try
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }
}
