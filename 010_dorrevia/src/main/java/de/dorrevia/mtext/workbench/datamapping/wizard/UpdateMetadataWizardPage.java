/*
 * Wizard page that only displays a wrapped description for the metadata update wizard; it takes no
 * input.
 */
package de.dorrevia.mtext.workbench.datamapping.wizard;

import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class UpdateMetadataWizardPage extends WizardPage {
	public UpdateMetadataWizardPage() {
		// One message serves as both the page name and the title, and no image is set.
		super(Messages.getString("UpdateMetadataWizardPage.Title"), Messages.getString("UpdateMetadataWizardPage.Title"), null);
	}

	public void createControl(Composite parent) {
		// Sets up font metrics for dialog-unit conversions before any controls are created.
		initializeDialogUnits(parent);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));

		Label descriptionLabel = new Label(composite, SWT.WRAP);
		// The label is left-aligned and vertically centered in its single cell, and it takes extra
		// width but not extra height.
		descriptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
				true, false, 1, 1));
		descriptionLabel.setText(Messages.getString("UpdateMetadataWizardPage.Description"));

		setControl(composite);
	}
}
