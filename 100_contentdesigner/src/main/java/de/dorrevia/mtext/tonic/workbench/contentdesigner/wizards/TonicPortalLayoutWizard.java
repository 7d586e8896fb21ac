/*
 * Wizard that creates a portal layout XML file from a bundled template. getHelper loads the
 * template resource once and keeps the helper. doFinish creates the file under the fixed folder
 * and name that TonicPortalLayoutWizardPage supplies, then schedules an editor on it. An existing
 * file is overwritten only after the user confirms.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard zum Anlegen eines Portal-Layouts.
 */
public class TonicPortalLayoutWizard extends SimpleXMLConfigWizard
{
    private static final String TEMPLATE_ID = "default_portal_layout";

    /** Hilfe */
    private NewXMLFileWizardHelper mHelper = null;

    private IFile mCreatedFile;
    
    private boolean mOpenEditor = true;  

    public TonicPortalLayoutWizard()
    {
    }

    public String getDocumentTemplateId()
    {
        return TEMPLATE_ID;
    }

    public NewXMLFileWizardHelper getHelper()
    {
        // The helper is created lazily and reused. The template URL is looked up on the classpath
        // of UI and is null if the resource is absent.
        if (this.mHelper == null)
        {
            URL template = UI.class.getResource("/de/dorrevia/mtext/tonic/ui/components"
                    + "/default.portal.layout.xml");
            this.mHelper = new NewXMLFileWizardHelper(template);
        }
        return this.mHelper;
    }

    /**
     * Titel.
     * 
     * @return Titel
     */
    protected String getTitle()
    {
        return Messages.getString("TonicPortalLayoutWizard.Title");
    }

    protected String getPluginId()
    {
        return "de.dorrevia.mtext.tonic.workbench.contentDesigner";
    }

    protected void throwCoreException(String message) throws CoreException
    {
        // Builds an ERROR status with this plugin's id and code IStatus.OK, without an exception.
        IStatus status = new Status(IStatus.ERROR, getPluginId(), IStatus.OK, message, null);
        throw new CoreException(status);
    }

    /**
     * The worker method. It creates the file and opens the editor on the newly created file.
     */
    protected void doFinish(String containerName, String fileName, IProgressMonitor monitor)
            throws CoreException
    {
        // Two units of work: one for creating the file and one for opening the editor.
        monitor.beginTask(getCreatingFileMessage(fileName), 2);
        
        mCreatedFile = createNewFile(containerName, fileName, monitor);
        
        monitor.worked(1);
        // The editor opens only when the flag is set and createNewFile returned a file.
        if (mOpenEditor && mCreatedFile != null)
        {
            monitor.setTaskName(getOpeningFileMessage());
            // asyncExec queues the opening on the UI thread to run later, so doFinish returns
            // before the editor appears. The runnable reads mCreatedFile when it runs.
            Display.getDefault().asyncExec(new Runnable()
            {
                public void run()
                {
                    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                            .getActivePage();
                    try
                    {
                        IDE.openEditor(page, mCreatedFile, true);
                    }
                    catch (PartInitException e)
                    {
                        // The checked PartInitException is rethrown unchecked, because run cannot
                        // declare it.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        monitor.worked(1);
    }

    protected SimpleNewFileWizardMainPage createMainPage()
    {
        return new TonicPortalLayoutWizardPage();
    }

    public boolean handleFileExists()
    {
        // Asks the user whether to overwrite, using the page's fixed file name.
        return WizardUtils.askForOverwrite(mMainPage.getFileName());
    }

    public boolean tryCreateContainer()
    {
        return true;
    }
}
