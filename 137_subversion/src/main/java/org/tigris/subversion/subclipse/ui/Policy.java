/*
 * Stand-in for the Subclipse Subversion plug-in (org.tigris.subversion), which no registry serves:
 * only the members that 137_subversion calls. It has no Subversion client: a repository location
 * keeps its properties, and validating it or checking out from it fails with an SVNException that
 * says so, which the wizard shows as its error.
 */
package org.tigris.subversion.subclipse.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The Subversion plug-in's texts, from org/tigris/subversion/subclipse/ui/messages.properties. */
public class Policy
{
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.tigris.subversion.subclipse.ui.messages");

  public static String bind(String key)
  {
    try
    {
      return BUNDLE.getString(key);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }
}
