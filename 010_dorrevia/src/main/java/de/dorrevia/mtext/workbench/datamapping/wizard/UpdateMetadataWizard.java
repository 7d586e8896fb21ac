/*
 * Single-page wizard whose finish schedules an UpdateMetadataJob and closes at once; the metadata
 * update itself runs in the background.
 */
package de.dorrevia.mtext.workbench.datamapping.wizard;

import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class UpdateMetadataWizard extends Wizard implements INewWizard {
	private UpdateMetadataWizardPage mSelectionPage;

	@Override
	public void addPages() {
		mSelectionPage = new UpdateMetadataWizardPage();
		addPage(mSelectionPage);
		setWindowTitle(Messages.getString("UpdateMetadataWizard.WIZARD_TITLE"));
		super.addPages();
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public boolean performFinish() {
		UpdateMetadataJob updateJob = new UpdateMetadataJob(Messages.getString("UpdateMetadataJob.JobTitle"));
		// Marks the job as user-initiated, so the platform shows its progress to the user.
		updateJob.setUser(true);
		updateJob.schedule();
		// Returns without waiting for the job, so job errors surface only through the job's
		// status, not through this wizard.
		return true;
	}
}
