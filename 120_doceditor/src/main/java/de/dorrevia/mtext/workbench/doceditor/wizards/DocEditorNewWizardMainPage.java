/*
 * Provides the wizard page for naming a new document, setting up the shared new-file page with a
 * localized title, description, field caption and default name. It proposes the "mtx" extension
 * but also accepts "mtxz", which makes the wizard write compressed content.
 */
package de.dorrevia.mtext.workbench.doceditor.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.doceditor.HelpIds;
import de.dorrevia.mtext.workbench.doceditor.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;

public class DocEditorNewWizardMainPage extends SimpleNewFileWizardMainPage
{
	public DocEditorNewWizardMainPage(ISelection selection)
	{
		super(selection);

		setTitle(Messages.getString("DocEditorNewWizardMainPage.WIZARD_TITLE"));
		setDescription(Messages.getString("DocEditorNewWizardMainPage.WIZARD_DESCRIPTION"));
	}

	public void createControl(Composite parent)
	{
		// The caption and help context are set only after the superclass has built the page's
		// controls, because getControl returns those controls.
		super.createControl(parent);

		setFileNameLabelCaption(Messages.getString("DocEditorNewWizardMainPage.DOCUMENT_NAME_CAPTION"));
		HelpIds.setHelpContextId(getControl(), "ID_NewDocumentWizardMainPage");
	}

	protected String getDefaultFileName()
	{
		return Messages.getString("DocEditorNewWizardMainPage.DEFAULT_DOCUMENT_NAME");
	}

	protected String getExtension()
	{
		return "mtx";
	}

	protected String [] getAllowedExtensions()
	{
		return new String [] { "mtx", "mtxz"};
	}

}
