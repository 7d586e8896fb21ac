/*
 * A wizard page whose content is the project type editor and the description editor, both created
 * by the contributor's shared ProjectConfigurationXmlHelper.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.project.wizard.ProjectConfigurationXmlHelper;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class NewProjectWizardPage extends WizardPage
{
	/**
	 * This is the contributor, not a wizard; it provides the helper that later saves what these
	 * editors hold.
	 */
	private final NewMTextProjectWizardContributor mWizard;

	public NewProjectWizardPage(NewMTextProjectWizardContributor wizard)
	{
		// The same message key serves as both page name and title, and there is no title image.
		super(Messages.getString("NewProjectWizardPage.TITLE"), Messages
				.getString("NewProjectWizardPage.TITLE"), null);
		setMessage(Messages.getString("NewProjectWizardPage.DESCRIPTION"));
		mWizard = wizard;
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite content = new Composite(parent, SWT.NONE);

		HelpIds.setHelpContextId(content, "ID_NewProjectWizardDescriptionPage");
		content.setLayout(new GridLayout(1, false));

		// The same helper instance is used by the contributor's performFinish, so the page must
		// build its editors through it.
		ProjectConfigurationXmlHelper helper = mWizard.getXmlHelper();

		helper.createProjectTypeEditor(content);
		helper.createDescriptionEditor(content);

		setControl(content);
	}
}
