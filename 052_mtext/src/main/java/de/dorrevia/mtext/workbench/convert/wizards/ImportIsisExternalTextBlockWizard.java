/*
 * Import wizard that shows a single ImportIsisExternalTextBlockWizardPage and leaves the import
 * itself to that page. The constructor binds the wizard to its own dialog-settings section. init
 * turns the workbench selection into a selection of resources for the page, and performFinish
 * returns the page's result.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.workbench.convert.Messages;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * A wizard to import ISIS IMP files as MTEXT documents.
 */
public class ImportIsisExternalTextBlockWizard extends Wizard implements IImportWizard {

    private IStructuredSelection mSelection;
    private ImportIsisExternalTextBlockWizardPage mMainPage;
    
    /**
     * Create a new wizard which can import ISIS IMP files.
     */
    public ImportIsisExternalTextBlockWizard() {
        super();
        // The section is created on first use, so later runs find the settings stored by earlier
        // ones.
        IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault()
                .getDialogSettings();
        IDialogSettings section = workbenchSettings
                .getSection("de.dorrevia.mtext.workbench.convert.ImportIsisExternalTextBlockWizard"); //$NON-NLS-1$
        if (section == null) {
            section = workbenchSettings.addNewSection("de.dorrevia.mtext.workbench.convert.ImportIsisExternalTextBlockWizard"); //$NON-NLS-1$
        }
        setDialogSettings(section);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     */
    public void init(IWorkbench workbench, IStructuredSelection currentSelection) {
        mSelection = currentSelection;
        // If the selection maps to resources, that resource list replaces the raw selection;
        // otherwise the original selection is kept, for example when nothing in it maps to a
        // resource.
        List selectedResources = IDE.computeSelectedResources(currentSelection);
        if (!selectedResources.isEmpty()) {
            mSelection = new StructuredSelection(selectedResources);
        }
        setWindowTitle(Messages.getString("ImportIsisExternalTextBlockWizard.Title")); //NON-NLS-1
        setDefaultPageImageDescriptor(Messages.getImageDescriptor("icons/importIsisWizard.png")); //NON-NLS-1
        setNeedsProgressMonitor(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizard#addPages()
     */
    @Override
    public void addPages() {
        super.addPages();
        // The page is built here, after init has run, so it receives the selection computed there.
        mMainPage = new ImportIsisExternalTextBlockWizardPage(mSelection);
        addPage(mMainPage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish() {
        // The wizard closes only if the page's finish returns true.
        return mMainPage.finish();
    }
}
