/*
 * Configures the wizard page for a new pageLayout file, with a localized title, description, label
 * caption and default name. It also supplies a file name editor built from this page's extension,
 * its allowed extensions and an empty name prefix.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class LayoutDesignerWizardMainPage extends SimpleNewFileWizardMainPage {

	public LayoutDesignerWizardMainPage(ISelection selection) {
		super(selection);
		setTitle(Messages.getString("LayoutDesignerWizardMainPage.Title"));
		setDescription(Messages.getString("LayoutDesignerWizardMainPage.Description"));
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// Set only after super.createControl has built the page's controls.
		setFileNameLabelCaption(Messages
				.getString("LayoutDesignerWizardMainPage.FileName"));
	}

	@Override
	protected FileNameSelectionComposite createFileSelectionComposite(
			Composite parent, Object layoutData) {
		// The constructor arguments come from this page's getters, so overriding them changes what
		// the editor accepts.
		FileNameSelectionComposite filenameEditor = new FileNameSelectionComposite(
				parent, SWT.NONE, getExtension(), getAllowedExtensions(),
				getDefaultPrefix()) {
			@Override
			protected void updateStatus(String errorMessage) {
				// Qualified with the outer class because a plain updateStatus call here would
				// resolve to this anonymous method and recurse forever; this way file name errors
				// reach the page.
				LayoutDesignerWizardMainPage.this.updateStatus(errorMessage);
			}
		};
		filenameEditor.setLayoutData(layoutData);
		return filenameEditor;
	}

	@Override
	protected String getDefaultFileName() {
		return Messages.getString("LayoutDesignerWizardMainPage.DefaultFileName");
	}

	@Override
	protected String getExtension() {
		// Given without a leading dot.
		return "pageLayout";
	}

	@Override
	protected String getDefaultPrefix() {
		// Empty, so suggested names get nothing placed in front of them.
		return "";
	}
}
