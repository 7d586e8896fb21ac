/*
 * Builds the wizard page for a new pageLayouts file, with localized title, description, caption
 * and default name. Its file name editor uses the pageLayouts extension and no prefix, and hands
 * validation messages back to this page.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class LayoutsDesignerWizardMainPage extends SimpleNewFileWizardMainPage {

	public LayoutsDesignerWizardMainPage(ISelection selection) {
		super(selection);
		setTitle(Messages.getString("LayoutsDesignerWizardMainPage.Title"));
		setDescription(Messages.getString("LayoutsDesignerWizardMainPage.Description"));
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// Runs after the inherited controls exist, so the caption has a label to go on.
		setFileNameLabelCaption(Messages
				.getString("LayoutsDesignerWizardMainPage.FileName"));
	}

	@Override
	protected FileNameSelectionComposite createFileSelectionComposite(
			Composite parent, Object layoutData) {
		// The extension, the allowed extensions and the prefix are all read through this page's
		// getters.
		FileNameSelectionComposite filenameEditor = new FileNameSelectionComposite(
				parent, SWT.NONE, getExtension(), getAllowedExtensions(),
				getDefaultPrefix()) {
			@Override
			protected void updateStatus(String errorMessage) {
				// The outer-class qualifier is needed; without it the call would target this
				// anonymous override and recurse without end.
				LayoutsDesignerWizardMainPage.this.updateStatus(errorMessage);
			}
		};
		filenameEditor.setLayoutData(layoutData);
		return filenameEditor;
	}

	@Override
	protected String getDefaultFileName() {
		return Messages.getString("LayoutsDesignerWizardMainPage.DefaultFileName");
	}

	@Override
	protected String getExtension() {
		// It differs from the single-layout page only by the trailing s.
		return "pageLayouts";
	}

	@Override
	protected String getDefaultPrefix() {
		// No prefix is added before the file name.
		return "";
	}
}
