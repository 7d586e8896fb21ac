/*
 * Runs a wizard that creates a new template file. The main page picks the folder and file name,
 * and a second page can define a data binding. performFinish chooses one of two paths from the
 * page the user finished on. With a binding defined on the data binding page,
 * doFinishWithDataBinding runs under a busy cursor: it creates the template, points its properties
 * at the chosen binding file, writes that binding and copies settings from an older binding.
 * Otherwise the superclass finish runs, and doFinish can add an empty binding named after the
 * template. Both worker methods end by opening the template in an editor.
 */
package de.dorrevia.mtext.workbench.templatedesigner.wizards;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizard;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerEditor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class DocumentTemplateNewWizard extends SimpleNewFileWizard
{

    /**
     * Created in addPages; the wizard compares it by identity with the container's current page to
     * tell which path to take.
     */
    DataBindingPage mDataBindingPage;

    /**
     * Set in performFinish before any file is created, and read later by doFinish; true when
     * Finish was pressed on any page other than the data binding page.
     */
    private boolean mCreateEmptyDataBinding;

    @Override
    protected SimpleNewFileWizardMainPage createMainPage()
    {
        return new NewFilePage(mWorkbenchSelection);
    }

    protected String getPluginId()
    {
        return "de.dorrevia.mtext.workbench.templatedesigner";
    }

    protected String getTitle()
    {
        return Messages.getString("NewTemplateDialogTitle");
    }

    protected InputStream openContentStream(IContainer container, IFile file)
    {
        // The template content comes from the data binding page only when finishing there with a
        // binding defined; the cast expects that page's template stream to be a
        // ByteArrayOutputStream.
        if (getContainer().getCurrentPage() == mDataBindingPage
                && mDataBindingPage.isDefineDataBinding())
        {
            return new ByteArrayInputStream(((ByteArrayOutputStream)mDataBindingPage
                    .getTemplateContentStream()).toByteArray());
        }

        // Initialize document with .BASE directory
        StringBuilder content = new StringBuilder(".BASE " + container.getProject().getName());

        // Otherwise the content is one line naming the project: for project "Demo" it is ".BASE
        // Demo" followed by the system line separator.
        content.append(Constants.getSystemLineSeparator());
        byte[] bytes;
        try
        {
            // Every Java platform must support UTF-8, so the default-charset fallback is only a
            // guard for the checked exception.
            bytes = content.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            bytes = content.toString().getBytes();
        }
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Adding the page to the wizard.
     */

    public void addPages()
    {
        // The superclass adds the main page first, so the data binding page is second and is
        // reached with Next.
        super.addPages();
        mDataBindingPage = new DataBindingPage();
        addPage(mDataBindingPage);
    }

    public IWizardPage getNextPage(IWizardPage page)
    {
        IWizardPage result = super.getNextPage(page);
        // The data binding page is refreshed from the main page's current folder and name each
        // time it is about to be shown, so edits made after going Back are picked up. If the
        // folder cannot be resolved, the error is only logged and the page is still returned.
        if (result == mDataBindingPage)
        {
            try

            {
                IContainer container = getSelectedContainer();
                mDataBindingPage.setSelectedContainer(container, mMainPage.getContainerName());
                // Passes the bare name, so "Invoice.mtxt" becomes "Invoice".
                mDataBindingPage.setTemplateFileName(((NewFilePage)mMainPage)
                        .getFileNameWithoutExtension());
                mDataBindingPage.initialize();
            } catch (CoreException e)
            {
                CommonPlugin.logError(getClass(), "Failed to set root project", e);
            }

        }
        return result;
    }

    public boolean performFinish()
    {
        IWizardPage currentPage = getContainer().getCurrentPage();
        mCreateEmptyDataBinding = currentPage != mDataBindingPage;

        // The page values are read here on the UI thread and captured as finals before the
        // operation runs.
        if (currentPage == mDataBindingPage && mDataBindingPage.isDefineDataBinding())
        {
            final String containerName = mMainPage.getContainerName();
            final String fileName = mMainPage.getFileName();
            final String dataBindingContainerName = mDataBindingPage.getContainerName();
            final String dataBindingFileName = mDataBindingPage.getFileName();
            final IFile dataBindingFile = mDataBindingPage.getDataBindingFile();

            IRunnableWithProgress op = new IRunnableWithProgress()
            {
                public void run(IProgressMonitor monitor) throws InvocationTargetException
                {
                    try
                    {

                        doFinishWithDataBinding(containerName, fileName, dataBindingContainerName,
                                dataBindingFileName, dataBindingFile, monitor);
                    } catch (CoreException e)
                    {
                        // run may throw only InvocationTargetException, so each checked failure is
                        // wrapped; monitor.done in finally ends the task on success or failure.
                        throw new InvocationTargetException(e);
                    } catch (IOException e)
                    {
                        throw new InvocationTargetException(e);
                    } catch (ProviderException e)
                    {
                        throw new InvocationTargetException(e);
                    } finally
                    {
                        monitor.done();
                    }
                }
            };
            boolean result = CommonPlugin.busyCursorWhile(getShell(),
                    getOperationName(fileName), op);
            return result;

        } else
        {
            return super.performFinish();
        }
    }

    /**
     * The worker method. It creates the template file, an empty data binding if requested, and
     * opens the editor on the newly created file.
     */

    protected void doFinish(String containerName, String fileName, IProgressMonitor monitor)
            throws CoreException
    {
        // create the file
        monitor.beginTask(getCreatingFileMessage(fileName), 3);
        // The task has three units: one for the template file, one inside createEmptyDataBinding
        // and one in openFileInEditor.
        IFile file = createNewFile(containerName, fileName, monitor);
        monitor.worked(1);

        if (mCreateEmptyDataBinding)
        {
            createEmptyDataBinding(containerName, file, monitor);
        }

        openFileInEditor(monitor, file);
    }

    private void createEmptyDataBinding(String containerName, IFile templateFile,
            IProgressMonitor monitor) throws CoreException
    {
        IContainer container = getSelectedContainer(containerName, monitor);
        String dataBindingName = templateFile.getName();
        // The extension is matched without regard to case, so "Letter.MTXT" gives
        // "Letter.dataBinding". A name without it keeps the whole name, so "a.txt" gives
        // "a.txt.dataBinding".
        if (dataBindingName.toLowerCase().endsWith(".mtxt"))
        {
            int index = dataBindingName.toLowerCase().lastIndexOf(".mtxt");
            dataBindingName = dataBindingName.substring(0, index);
        }
        dataBindingName = dataBindingName + ".dataBinding";

        IFile file = container.getFile(new Path(dataBindingName));
        // An existing binding of that name is left as it is, and the template's properties are not
        // pointed at it, but the monitor is still advanced.
        if (!file.exists())
        {
            DataBindingHelper helper = new DataBindingHelper(false);
            helper.createEmptyDataBinding();

            // Add the template to the data binding definition
            DataBindingPage.addTemplateToDataBinding(container, templateFile.getName(), helper
                    .getDataBindingDefinition());

            try
            {
                InputStream stream;
                stream = helper.getDataBindingContentStream();
                // Creation is forced. An IOException from closing the stream is rethrown unchecked
                // and skips the property file and helper disposal.
                file.create(stream, true, monitor);
                stream.close();
            } catch (IOException e)
            {
                throw new RuntimeException(e);
            }

            // Links the new template to the binding just written, in the same folder.
            createPropertyFile(templateFile, container, file.getName(), monitor);
            helper.dispose();
        }
        monitor.worked(1);
    }

    private IFile createDataBindingFile(IContainer container, IContainer templateContainer,
            String fileName, String templateFileName, IProgressMonitor monitor)
            throws CoreException
    {
        IFile file = container.getFile(new Path(fileName));
        try
        {
            // The template's folder and name are passed so that the page can build binding content
            // that refers to the template.
            InputStream stream = mDataBindingPage.getDataBindingFileStream(container,
                    templateContainer, templateFileName);
            // An existing file is overwritten with local history kept; otherwise a new file is
            // created.
            if (file.exists())
            {
                file.setContents(stream, true, true, monitor);
            } else
            {
                file.create(stream, true, monitor);
            }
            stream.close();
            return file;
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    protected void doFinishWithDataBinding(String containerName, String fileName,
            String dataBindingContainerName, String dataBindingFileName, IFile oldDataBindingFile,
            IProgressMonitor monitor) throws CoreException, IOException, ProviderException
    {
        // create the file
        monitor.beginTask(getCreatingFileMessage(fileName), 3);
        IFile file = createNewFile(containerName, fileName, monitor);

        IContainer dataBindingContainer = getSelectedContainer(dataBindingContainerName, monitor);
        // Only the binding's path is stored here, so it is fine that the binding file is created
        // afterwards.
        createPropertyFile(file, dataBindingContainer, dataBindingFileName, monitor);
        // Two units cover the template and its properties; with one unit below and one in
        // openFileInEditor, the total exceeds the three declared.
        monitor.worked(2);
        // Create data binding file
        IFile newDataBindingFile = createDataBindingFile(dataBindingContainer,
                getSelectedContainer(containerName, monitor), dataBindingFileName, fileName,
                monitor);
        // Copy data binding property file, metadata and translations
        if (oldDataBindingFile != null)
        {
            // These copies are made only when an existing binding was chosen as the source; a null
            // source means there is nothing to copy.
            mDataBindingPage.copyDataBindingPropertyFile(newDataBindingFile, oldDataBindingFile,
                    monitor);
            if (mDataBindingPage.isCopyMetadata())
            {
                mDataBindingPage.copyMetadata(newDataBindingFile, oldDataBindingFile, monitor);
            }
            mDataBindingPage.copyTranslations(newDataBindingFile, oldDataBindingFile, monitor);
        }

        monitor.worked(1);
        openFileInEditor(monitor, file);
    }

    public void openFileInEditor(IProgressMonitor monitor, final IFile file)
    {
        monitor.setTaskName(this.getOpeningFileMessage());
        // The editor opens later on the UI thread through asyncExec, because this method may be
        // called from a worker thread. The monitor is advanced at once, and a PartInitException
        // surfaces in that UI runnable, not to the caller.
        Display.getDefault().asyncExec(new Runnable()
        {
            public void run()
            {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                        .getActivePage();
                try
                {
                    IDE.openEditor(page, file, true);
                } catch (PartInitException e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        monitor.worked(1);
    }

    /*
     * Sets the test data binding document in the template's properties.
     */
    private void createPropertyFile(IFile file, IContainer container, String dataBindingFileName,
            IProgressMonitor monitor) throws CoreException
    {
        // Loads the template's properties, sets the test data binding document to the binding's
        // converted full path and stores them. A CoreException or IOException is only logged, so
        // creating the template still succeeds, and release always runs.
        TemplateProperties properties = TemplateProperties.getTemplateProperties(file);
        try
        {
            properties.load(monitor);
            IFile dataBindingFile = container.getFile(new Path(dataBindingFileName));
            properties.setTestDataBindingDocument(PathUtil.toMTextPath(dataBindingFile
                    .getFullPath(), true, false));
            properties.store(monitor);
        } catch (CoreException e)
        {
            CommonPlugin.logError(TemplateDesignerEditor.class, "Error loading template properties");
        } catch (IOException e)
        {
            CommonPlugin.logError(TemplateDesignerEditor.class, "Error loading template properties");
        } finally
        {
            properties.release();
        }
    }

}
