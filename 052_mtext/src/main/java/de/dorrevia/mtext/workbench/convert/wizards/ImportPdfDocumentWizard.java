/*
 * Import wizard with two pages: a main page for choosing the PDF input, and a font page. Its
 * dialog settings live in a section with a fixed name, which is created the first time it is
 * missing. init narrows the workbench selection to resources where there are any. performFinish
 * hands the font page's PDF-to-mtext font map to the main page's finish, which does the import.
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

public class ImportPdfDocumentWizard extends Wizard implements IImportWizard
{
    private IStructuredSelection mSelection;

    private ImportPdfDocumentWizardMainPage mMainPage;
    
    private ImportPdfDocumentWizardFontPage mFontPage; 
    
    public ImportPdfDocumentWizard()
    {
        IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = workbenchSettings.getSection("de.dorrevia.mtext.workbench.convert.ImportPdfDocumentWizard"); //$NON-NLS-1$
        // Creating the section on first use means the pages always get a non-null settings
        // section.
        if (section == null)
        {
            section = workbenchSettings.addNewSection("de.dorrevia.mtext.workbench.convert.ImportPdfDocumentWizard"); //$NON-NLS-1$
        }
        setDialogSettings(section);
    }

    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        mSelection = selection;
        List selectedResources = IDE.computeSelectedResources(selection);
        // Falls back to the raw selection when it holds no resources.
        if (!selectedResources.isEmpty())
            mSelection = new StructuredSelection(selectedResources);

        setWindowTitle(Messages.getString("ImportPdfDocumentWizard.Title")); //$NON-NLS-1$
        setDefaultPageImageDescriptor(Messages.getImageDescriptor("icons/importPdfWizard.png")); //$NON-NLS-1$
        // Required so the pages can run long operations inside the wizard with a progress monitor.
        setNeedsProgressMonitor(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     */
    public void addPages()
    {
        super.addPages();

        mMainPage = new ImportPdfDocumentWizardMainPage(mSelection);
        addPage(mMainPage);
        mFontPage = new ImportPdfDocumentWizardFontPage(Messages.getString("ImportPdfDocumentWizardFontPage.Title")); //$NON-NLS-1$
        addPage(mFontPage);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.IWizard#performFinish()
     */
    public boolean performFinish()
    {
        // The font map is read only when the user finishes, so it reflects the font page as it was
        // left.
        return mMainPage.finish(mFontPage.getPdfToMtextFontMap());
    }

}
