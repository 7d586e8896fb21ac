/*
 * Adds one configuration page to the new-project wizard and saves the project configuration when
 * the wizard finishes. A single lazily created ProjectConfigurationXmlHelper is shared: the page
 * builds its editors through getXmlHelper, and performFinish saves through that same instance for
 * the newly created project.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.wizard.INewMTextProjectWizardContributor;
import de.dorrevia.mtext.workbench.common.wizard.NewMTextProjectWizard;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.project.wizard.ProjectConfigurationXmlHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class NewMTextProjectWizardContributor implements INewMTextProjectWizardContributor
{
	private ProjectConfigurationXmlHelper mXmlHelper;

	@Override
	public void addPages(NewMTextProjectWizard wizard)
	{
		wizard.addPage(new NewProjectWizardPage(this));
	}

	/**
	 * Creates the helper on first use and returns the same instance after that. It is
	 * package-private so NewProjectWizardPage can reach it.
	 */
	ProjectConfigurationXmlHelper getXmlHelper()
	{
		if (mXmlHelper == null)
		{
			mXmlHelper = new ProjectConfigurationXmlHelper();
		}
		return mXmlHelper;
	}

	@Override
	public boolean performFinish(NewMTextProjectWizard wizard)
	{
		IProject project = wizard.getNewProject();

		try
		{
			// Returns true on success. A CoreException is logged, shown in an error message, and
			// reported to the wizard as false.
			getXmlHelper().saveConfiguration(project);
			return true;
		}
		catch (CoreException e)
		{
			CommonPlugin.logError(NewMTextProjectWizard.class,
					"Failed to create .project.configuration", e);
			CommonPlugin.errorMessage(getClass(),
					Messages.getString("NewMTextProjectWizardContributor.CONFIGURATION_CREATION_ERROR"),
					e.getMessage());
			return false;
		}
	}

}
