/*
 * Informational wizard page that shows the name of the file the subtypes wizard creates; it
 * collects no input.
 */
package de.dorrevia.mtext.workbench.datamapping.wizard;

import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SubtypesWizardPage extends WizardPage {
	protected SubtypesWizardPage() {
		// The page name is an internal key; the title and description shown to the user come from
		// message resources.
		super("mainPage"); //$NON-NLS-1$
		setTitle(Messages.getString("DataNodeSubtypesWizardMainPage.TITLE"));
		setDescription(Messages.getString("DataNodeSubtypesWizardMainPage.DESCRIPTION"));
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label filenameLabel = new Label(composite, SWT.NONE);
		// This file name literal is the same one SubtypesWizard creates, so the two must be
		// changed together.
		filenameLabel.setText(Messages.format("DataNodeSubtypesWizardMainPage.LABEL",
				"data-node-subtypes.conf.xml"));

		setControl(composite);
	}
}
