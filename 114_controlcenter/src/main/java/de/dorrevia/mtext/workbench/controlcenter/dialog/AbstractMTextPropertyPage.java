/*
 * Keeps the project configuration helper for a project property page and saves it when the dialog
 * applies or confirms. Subclasses call initHelper before building their editors, which lazily
 * resolves the project from the page element and creates the helper. Apply and OK then write the
 * helper's configuration back to that project. OK on success and Cancel drop the helper, so the
 * next initialization starts fresh.
 */
package de.dorrevia.mtext.workbench.controlcenter.dialog;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.project.wizard.ProjectConfigurationXmlHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.dialogs.PropertyPage;

public abstract class AbstractMTextPropertyPage extends PropertyPage
{
    protected ProjectConfigurationXmlHelper mHelper;
    /**
     * Stays null until the helper is first created, so getProject returns null before initHelper
     * runs.
     */
    private IProject mProject = null;

    public IProject getProject()
    {
        return mProject;
    }
    
    private ProjectConfigurationXmlHelper getXmlHelper()
    {
        // Created once per helper lifetime; after performOk succeeds or performCancel runs,
        // mHelper is null again and the next call re-reads the project from the element.
        if (mHelper == null)
        {
            mProject = (IProject)getElement().getAdapter(IResource.class);
            mHelper = new ProjectConfigurationXmlHelper(mProject);
        }
        return mHelper;
    }

    protected void performApply()
    {
        // A page that never initialized its helper has nothing to save, so Apply does nothing.
        if (mHelper != null)
        {
            try
            {
                mHelper.saveConfiguration(mProject);
            }
            catch (CoreException e)
            {
                CommonPlugin.errorMessage(getClass(), getShell(),
                    Messages.getString("AbstractMTextPropertyPage.ERROR_TITLE"), //$NON-NLS-1$
                    Messages.getString("AbstractMTextPropertyPage.SAVING_CONFIGURATION_FAILED"), //$NON-NLS-1$
                    e);
                CommonPlugin.logError(getClass(), "Apply values failed", e);
            }
        }
    }

    protected void performDefaults()
    {
    }

    public boolean performOk()
    {
        boolean status = true;
        if (mHelper != null)
        {
            try
            {
                // The helper's boolean result becomes the page's OK result, so a save that reports
                // false keeps the dialog open.
                status = mHelper.saveConfiguration(mProject);
            }
            catch (CoreException e)
            {
                CommonPlugin.errorMessage(getClass(), getShell(),
                    Messages.getString("AbstractMTextPropertyPage.ERROR_TITLE"), //$NON-NLS-1$
                    Messages.getString("AbstractMTextPropertyPage.SAVING_CONFIGURATION_FAILED"), //$NON-NLS-1$
                    e);
                CommonPlugin.logError(getClass(), "Apply values failed", e);
                return false;
            }
        }
        // The helper is kept when saving reported false, so the user's edits survive a retry.
        if (status == true)
        {
            mHelper = null;
        }
        return status;
    }
    public boolean performCancel()
    {
        mHelper = null;
        return super.performCancel();
    }

    protected void initHelper()
    {
        mHelper = getXmlHelper();
    }

}
