package de.dorrevia.mtext.workbench.git;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the Git clone and checkout dialogs.
 */
public final class Messages
{
  private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.git.messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  public static final String SELECT_BUTTONS = getString("GitImportProjects.SelectButton"); //$NON-NLS-1$

  public static final String CLONE_ALL_BRANCHES = getString("GitImportProjects.CloneAllBranches"); //$NON-NLS-1$

  public static final String SELECT_CLONE_BRANCHES = getString("GitImportProjects.SelectCloneBranches"); //$NON-NLS-1$

  public static final String ERROR_TITLE = getString("GitImportProjects.ErrorTitle"); //$NON-NLS-1$

  public static final String ERROR_TEXT = getString("GitImportProjects.ErrorText"); //$NON-NLS-1$

  private Messages()
  {
  }

  /**
   * The text of the key; a key without a text gives "!key!".
   */
  public static String getString(String key)
  {
    try
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e)
    {
      return '!' + key + '!';
    }
  }
}
