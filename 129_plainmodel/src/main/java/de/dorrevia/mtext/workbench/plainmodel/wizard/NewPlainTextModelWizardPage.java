/*
 * Main page of the plain model wizard. It sets a localized title and description and supplies the
 * mtxm extension, a "#" default prefix and a localized default file name to the base page. Its
 * file-name composite routes validation messages back to this page.
 */
package de.dorrevia.mtext.workbench.plainmodel.wizard;

import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.plainmodel.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for selection the name (choice folder, name, ...)
 * for a new MTEXT plain model.
 */
public class NewPlainTextModelWizardPage extends SimpleNewFileWizardMainPage {
	public NewPlainTextModelWizardPage(ISelection selection) {
		super(selection);

		setTitle(Messages.getString("NewPlainTextModelWizardPage.TITLE"));
		setDescription(Messages.getString("NewPlainTextModelWizardPage.DESCRIPTION"));
	}
	
	protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData) {
		FileNameSelectionComposite filenameEditor = new FileNameSelectionComposite(parent, SWT.NONE, 
				getExtension(), getAllowedExtensions(), getDefaultPrefix()) {
			// Each message the composite reports is passed on to the enclosing page's
			// updateStatus.
			protected void updateStatus(String errorMessage) {
				NewPlainTextModelWizardPage.this.updateStatus(errorMessage);
			}
		};
		// The caller's layout data is applied here, so the composite is placed by the parent's
		// layout.
		filenameEditor.setLayoutData(layoutData);
		return filenameEditor;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected String getDefaultFileName() {
		return Messages.getString("NewPlainTextModelWizardPage.DEFAULT_FILENAME");
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected String getExtension() {
		return "mtxm";
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getDefaultPrefix() {
		return "#";
	}
}
