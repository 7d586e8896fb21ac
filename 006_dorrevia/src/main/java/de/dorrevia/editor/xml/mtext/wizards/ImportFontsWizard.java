/*
 * Eclipse import wizard that hosts a single font import page and hands finish and cancel to it.
 * The workbench calls init with the current selection before addPages, and addPages passes the
 * stored selection to the page it creates.
 */
package de.dorrevia.editor.xml.mtext.wizards;

import de.dorrevia.editor.xml.mtext.Messages;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * Import external fonts into project.
 * 
 */
public class ImportFontsWizard extends Wizard implements IImportWizard {
 
	private IStructuredSelection mSelection;
	private ImportFontsWizardPage mMainPage;
 
	public ImportFontsWizard() {
 
		String id = "de.dorrevia.tools.xml.config.mtext.ImportFontsWizard";//$NON-NLS-1$ 
		IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
 
		// Reuses the named section of the workbench dialog settings and creates it on first use.
		IDialogSettings section = workbenchSettings.getSection(id);
		if (section == null) {
			section = workbenchSettings.addNewSection(id);
		}
		setDialogSettings(section);
	}
 
	public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
 
		mSelection = currentSelection;
 
		// When the selection yields workspace resources, only those resources are passed on;
		// otherwise the raw selection is kept.
		List<?> selectedResources = IDE.computeSelectedResources(currentSelection);
		if (!selectedResources.isEmpty()) {
			mSelection = new StructuredSelection(selectedResources);
		}
 
		setWindowTitle(Messages.getString("ImportFontsWizard.Title")); // NON-NLS-1$
        ImageDescriptor imageDescriptor = Messages.getImageDescriptor("/icons/font-truetype-icon.png"); //$NON-NLS-1$
 
		setDefaultPageImageDescriptor(imageDescriptor);
        setNeedsProgressMonitor(true);
	}
 
	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public void addPages() {
		super.addPages();
		// Needs mSelection, so init must already have run.
		mMainPage = new ImportFontsWizardPage(mSelection);
		addPage(mMainPage);
	}
 
	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public boolean performFinish() {
		// The page's result decides whether the wizard closes, and false keeps it open.
		return mMainPage.finish();
	}
 
	/*
	 * (non-Javadoc) Method declared on IWizard.
	 */
	public boolean performCancel() {
		return mMainPage.cancel();
	}
}
