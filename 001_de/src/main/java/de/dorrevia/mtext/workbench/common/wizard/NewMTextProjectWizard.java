/*
 * Runs the new-project wizard for M/TEXT projects and lets plug-ins extend it. The constructor
 * instantiates the contributors registered at the newMTextProjectWizard extension point. addPages
 * appends their pages after the base pages. After the base project creation, performFinish adds
 * the M/TEXT nature, updates JavaScript support, and then asks each contributor in registration
 * order to finish.
 */
package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.nature.MTextNature;
import de.dorrevia.mtext.workbench.common.util.JavaScriptSupportUtils;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

/**
 * default implementation of MTextProjectWizard
 */
public class NewMTextProjectWizard extends BasicNewProjectResourceWizard
  implements
    INewWizard
{
  /**
   * Filled once in the constructor, in extension and element order; that order drives both
   * addPages and performFinish.
   */
  private final ArrayList<INewMTextProjectWizardContributor> mContributors =
    new ArrayList<INewMTextProjectWizardContributor>();

  public NewMTextProjectWizard()
  {
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint point = registry.getExtensionPoint("de.dorrevia.mtext.common.newMTextProjectWizard"); //$NON-NLS-1$
    IExtension[] extensions = point.getExtensions();
    INewMTextProjectWizardContributor contributor;
    for (int i = 0; i < extensions.length; i++)
    {
      IConfigurationElement[] elements = extensions[i].getConfigurationElements();
      for (int j = 0; j < elements.length; j++)
      {
        try
        {
          // A contributor whose class cannot be created is logged with its plug-in name and
          // skipped, so the wizard still opens with the rest.
          contributor = (INewMTextProjectWizardContributor) elements[j].createExecutableExtension("class"); //$NON-NLS-1$
          mContributors.add(contributor);
        }
        catch (CoreException e)
        {
          String contributorName = elements[j].getContributor().getName();
          CommonPlugin.logError(NewMTextProjectWizard.class, "Failed to create page contributor for "
            + contributorName, e);
        }
      }

    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.wizard.Wizard#performFinish()
   */
  @Override
  public boolean performFinish()
  {
    // The base wizard creates the project first; if that fails nothing else runs, and
    // getNewProject below relies on its result.
    if (!super.performFinish())
    {
      return false;
    }

    IProject newProject = getNewProject();
    try
    {
      // If the nature cannot be added, the error is logged and shown in a dialog, and neither the
      // JavaScript update nor any contributor runs.
      MTextNature.addToProject(newProject);
    }
    catch (CoreException e)
    {
      CommonPlugin.logError(NewMTextProjectWizard.class, "Adding M/TEXT nature failed.", e);
      CommonPlugin.errorMessage(this.getClass(), Messages.getString("NewMTextProjectWizard.ERROR_DIALOG_TITLE"),//$NON-NLS-1$
        e.getLocalizedMessage());
      return false;
    }

    JavaScriptSupportUtils.getInstance().updateMTextProject(newProject);

    for (int i = 0; i < mContributors.size(); i++)
    {
      // The first contributor that returns false stops the loop, so later contributors do not run
      // and the wizard reports failure.
      if (!mContributors.get(i).performFinish(this))
      {
        return false;
      }
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.wizard.Wizard#addPages()
   */
  @Override
  public void addPages()
  {
    // Base pages come first, followed by each contributor's pages in list order.
    super.addPages();

    for (int i = 0; i < mContributors.size(); i++)
    {
      mContributors.get(i).addPages(this);
    }
  }
}
