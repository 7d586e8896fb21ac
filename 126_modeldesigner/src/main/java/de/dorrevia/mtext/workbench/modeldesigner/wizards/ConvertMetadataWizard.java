/*
 * Starts the metadata conversion: init keeps the workbench selection and addPages builds the
 * single selection page from it. performFinish hands that page's chosen files and missing-field
 * mode to a ConvertMetadataJob.
 */
package de.dorrevia.mtext.workbench.modeldesigner.wizards;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class ConvertMetadataWizard extends Wizard implements INewWizard
{
    private IStructuredSelection mSelection;
    private ConvertMetadataWizardPage mSelectionPage;
    
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        mSelection = selection;
    }
    
    @Override
    public void addPages()
    {
        mSelectionPage = new ConvertMetadataWizardPage(mSelection);
        setWindowTitle(Messages.getString("ConvertMetadataWizardPage.WindowTitle")); //$NON-NLS-1$
        addPage(mSelectionPage);
    }

    /**
     * Returns true at once, so the wizard closes while the job runs in the background. setUser
     * marks the job as user-initiated so that the workbench shows its progress.
     */
    @Override
    public boolean performFinish()
    {
        ConvertMetadataJob job = new ConvertMetadataJob(mSelectionPage.getSelectedResources(),
            mSelectionPage.getNotFoundHandling());
        
        job.setUser(true);
        job.schedule();
        return true;
    }
}
