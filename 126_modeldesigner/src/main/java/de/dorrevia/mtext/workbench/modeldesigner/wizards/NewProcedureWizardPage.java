/*
 * Creates a wizard page for new procedure files with the extension "proc", and offers four
 * implicit autoexec procedure names with localized descriptions as choices. The file-name
 * composite is an anonymous subclass that only sends its status messages to this page, so name
 * validation is left to the composite itself. The page sets its own title, description and name
 * label, and it uses the same help context id as the model wizard page.
 */
package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The main page for the new procedure wizard
 */
public class NewProcedureWizardPage extends SimpleNewFileWizardMainPage {
	/**
	 * The implicit names already include the ".proc" extension that getExtension() supplies.
	 */
	final static String AUTOEXEC_PROC = "autoexec.proc";
	final static String AUTOEXEC_PROC_DESCRIPTION = Messages.getString("NewProcedureWizardPage.AUTOEXEC_DESCRIPTION"); 
	
	final static String AUTOEXEC_EDITOR_PROC = "autoexec.editor.proc";
	final static String AUTOEXEC_EDITOR_PROC_DESCRIPTION = Messages.getString("NewProcedureWizardPage.AUTOEXEC_EDITOR_DESCRIPTION");
	
	final static String AUTOEXEC_LIST_PROC = "autoexec.list.proc";
	final static String AUTOEXEC_LIST_PROC_DESCRIPTION = Messages.getString("NewProcedureWizardPage.AUTOEXEC_LIDT_DESCRIPTION");	
	
	final static String AUTOEXEC_PREVIEW_PROC = "autoexec.preview.proc";
	final static String AUTOEXEC_PREVIEW_PROC_DESCRIPTION = Messages.getString("NewProcedureWizardPage.AUTOEXEC_PREVIEW_DESCRIPTION");
	
	/**
	 * The implicit procedure names with their descriptions.
	 */
	private static final String[][] IMPLICIT_PROCEDURES = 
	{
		{ AUTOEXEC_PROC, AUTOEXEC_PROC_DESCRIPTION },
		{ AUTOEXEC_EDITOR_PROC, AUTOEXEC_EDITOR_PROC_DESCRIPTION },
		{ AUTOEXEC_LIST_PROC, AUTOEXEC_LIST_PROC_DESCRIPTION },
		{ AUTOEXEC_PREVIEW_PROC, AUTOEXEC_PREVIEW_PROC_DESCRIPTION },
	};

	/**
	 * constructor
	 * @param selection
	 *            the current selection
	 *            
	 * @see SimpleNewFileWizardMainPage
	 */
	public NewProcedureWizardPage(ISelection selection)
	{
		super(selection);
		setTitle(Messages.getString("NewProcedureWizardPage.MODEL_WIZARD_PAGE1_TITLE"));
		setDescription(Messages.getString("NewProcedureWizardPage.MODEL_WIZARD_PAGE1_DESCRIPTION"));
	}

	@Override
	public void createControl(Composite parent)
	{
		super.createControl(parent);
		setFileNameLabelCaption(Messages.getString("NewProcedureWizardPage.PROCEDURE_NAME_LABEL"));
		// This is the same help context id used by the model wizard page.
		HelpIds.setHelpContextId(parent, "ID_NewModelWizardMainPage");
	}

	protected String getDefaultFileName() {
		return Messages.getString("NewProcedureWizardPage.DEFAULT_PROCEDURE_NAME");
	}

	/**
	 * @return "proc" as default file extension
	 */
	protected String getExtension() {
		// This extension is passed to the composite when it is built below.
		return "proc";
	}

	protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData)
	{
		// This page does not override getDefaultPrefix(), so the prefix comes from the base page.
		FileNameSelectionComposite filenameEditor = new FileNameSelectionComposite(parent, SWT.NONE, getExtension(), getAllowedExtensions(), getDefaultPrefix(), IMPLICIT_PROCEDURES)
		{
			protected void updateStatus(String errorMessage)
			{
				// The composite's error message, or null, is passed to the page's own status
				// handling.
				NewProcedureWizardPage.this.updateStatus(errorMessage);
			}
		};
		filenameEditor.setLayoutData(layoutData);
		return filenameEditor;
	}
}
