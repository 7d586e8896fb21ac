/*
 * Main page of the new-file wizard; it only sets the proposed file name, read from the localized
 * messages, and the formio extension, leaving everything else to its base page.
 */
package de.dorrevia.mtext.tonic.workbench.formiodesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.formiodesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.jface.viewers.ISelection;

public class FormIOWizardPage extends SimpleNewFileWizardMainPage {

	public FormIOWizardPage(ISelection selection) {
		super(selection);
	}

	@Override
	protected String getDefaultFileName() {
		return Messages.getString("FormIOWizard.DefaultFileName");
	}

	@Override
	protected String getExtension() {
		return "formio";
	}
}
