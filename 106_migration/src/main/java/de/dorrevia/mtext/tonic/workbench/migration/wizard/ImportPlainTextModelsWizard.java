/*
 * Import wizard with one page that brings plain-text model files from a directory into the
 * workspace. The constructor attaches a persistent dialog-settings section. init narrows the
 * workbench selection, addPages passes that selection to the page, and finishing is left entirely
 * to the page. Because the page is built from mSelection, init has to run before addPages.
 */
package de.dorrevia.mtext.tonic.workbench.migration.wizard;

import de.dorrevia.mtext.tonic.workbench.migration.Messages;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class ImportPlainTextModelsWizard extends Wizard implements IImportWizard {

	static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.migration.wizard";

	private static final String SECTION_NAME = PLUGIN_ID + ".ImportPlainTextModelsWizard";

	private IStructuredSelection mSelection;
	private ImportPlainTextModelsWizardPage mMainPage;

	public ImportPlainTextModelsWizard() {
		// Reuses this wizard's section in the workbench dialog settings and creates it only on
		// first use, so values the page stores carry over between runs.
		IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings section = workbenchSettings.getSection(SECTION_NAME);
		if (section == null) {
			section = workbenchSettings.addNewSection(SECTION_NAME);
		}

		setDialogSettings(section);
	}

	/*
	 * (non-JSdoc) Method declared in IWorkbenchWizard.
	 */
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
		mSelection = currentSelection;

		// When the selection maps to workspace resources, those resources replace the raw
		// selection; an empty result leaves mSelection as currentSelection.
		List selectedResources = IDE.computeSelectedResources(currentSelection);
		if (!selectedResources.isEmpty()) {
			mSelection = new StructuredSelection(selectedResources);
		}

		setWindowTitle(Messages.format("ImportPlainTextModelsWizard.ImportTitle"));
		setDefaultPageImageDescriptor(Messages.getImageDescriptor(Messages.getString("ImportPlainTextModelsWizard.DefaultImage")));
		// The page runs the import through the wizard container with a progress monitor, which
		// needs this flag.
		setNeedsProgressMonitor(true);
	}

	/*
	 * (non-JSdoc) Method declared in Wizard.
	 */
	@Override
	public void addPages() {
		super.addPages();

		mMainPage = new ImportPlainTextModelsWizardPage(mSelection);
		addPage(mMainPage);
	}

	/*
	 * (non-JSdoc) Method declared in IWizard.
	 */
	@Override
	public boolean performFinish() {
		// The wizard closes only when the page reports true; false keeps it open.
		return mMainPage.finish();
	}
}
