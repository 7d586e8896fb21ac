package de.dorrevia.mtext.workbench.common.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Base implementation for a wizard creating a new file.<br>
 * <br>
 * Subclasses have to implement:
 * <ol>
 * <li>{@link #openContentStream(IContainer, IFile)}: InputStream for the:
 * generated file content</li>
 * <li>{@link #createMainPage()} : Create the wizard main page</li>
 * <li>{@link #getTitle()} : Get the wizard title</li>
 * <li>{@link #getPluginId()} : Get the plugin id to be used for exception</li>
 * </ol>
 */
public abstract class SimpleNewFileWizard extends Wizard implements INewWizard {
    /** The wizard main page */
    protected SimpleNewFileWizardMainPage mMainPage;

    /** The current workbench selection */
    protected IStructuredSelection mWorkbenchSelection;

    /** The last created file */
    private IFile mCreatedFile;

    /** Whether to open the editor on a file after creating it */
    private boolean mOpenEditor = true;

    /** Get the InputStream with file content. This method is called outside the SWT UI thread */
    protected abstract InputStream openContentStream(IContainer container, IFile file) throws IOException;

    /** Add the wizard pages */
    public void addPages() {
        mMainPage = createMainPage();
        addPage(mMainPage);
    }

    /**
     * Return a new instance of the wizard main page.
     * 
     * @return Wizard main page
     */
    protected abstract SimpleNewFileWizardMainPage createMainPage();

    /** The user hit Finish. Create the new file. */
    public boolean performFinish() {
        // Both values are read here, on the UI thread, because the operation below may run outside
        // it and must not touch the page's widgets.
        final String containerName = mMainPage.getContainerName();
        final String fileName = mMainPage.getFileName();
        IRunnableWithProgress op = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    doFinish(containerName, fileName, monitor);
                }
                catch (CoreException e) {
                    // run() may only throw InvocationTargetException or InterruptedException, so
                    // the CoreException is wrapped to reach the caller.
                    throw new InvocationTargetException(e);
                }
                finally {
                    // In finally so the monitor is closed whether the file was created or creation
                    // failed.
                    monitor.done();
                }
            }
        };
        return CommonPlugin.busyCursorWhile(getShell(), getOperationName(fileName), op);
    }

    /**
     * Get the text for the creation operation.
     * 
     * @param fileName File name
     * @return Operation text
     */
    protected String getOperationName(String fileName) {
        return Messages.format("SimpleNewFileWizard.CREATE_FILE_FAILED", fileName);
    }

    /**
     * Throw core exception with given error message.
     * 
     * @param message Error message
     * @exception CoreException
     */
    protected void throwCoreException(String message) throws CoreException {
        IStatus status = new Status(IStatus.ERROR, getPluginId(), 0, message, null);
        throw new CoreException(status);
    }

    /**
     * Get the plugin id of the workbench plugin.
     * 
     * @return Plug-in id
     */
    protected abstract String getPluginId();

    /** Initialize the wizard */
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        mWorkbenchSelection = selection;
        setWindowTitle(getTitle());
    }

    /**
     * Get the title of the wizard dialog. This text is also used as wizard window title.
     * 
     * @return Wizard dialog title
     */
    protected abstract String getTitle();

    /**
     * Return the current workbench selection.
     * 
     * @return Workbench selection
     */
    protected IStructuredSelection getSelection() {
        return mWorkbenchSelection;
    }

    /** The worker method. It creates the file and reports progress. */
    protected void doFinish(String containerName, String fileName, IProgressMonitor monitor) throws CoreException {
        // Two units of work: one for creating the file and its property file, one for the editor
        // step.
        monitor.beginTask(getCreatingFileMessage(fileName), 2);
        mCreatedFile = createNewFile(containerName, fileName, monitor);
        // Null means the file already existed, whether or not it was overwritten. No property file
        // is made, no editor opens, and getCreatedFile() returns null.
        if (mCreatedFile == null) {
            return;
        }
        createPropertyFile(mCreatedFile, monitor);
        monitor.worked(1);
        if (mOpenEditor) {
            monitor.setTaskName(getOpeningFileMessage());
            // Opening an editor needs the UI thread, and doFinish may run outside it. asyncExec
            // runs this later, so it reads mCreatedFile as it is at that time.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                    try {
                        // Refreshes only the file itself, so the editor opens on the content just
                        // written.
                        mCreatedFile.refreshLocal(IResource.DEPTH_ZERO, null);
                        IDE.openEditor(page, mCreatedFile, true);
                    }
                    catch (PartInitException e) {
                        // Runnable.run cannot throw checked exceptions, so both failures are
                        // rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                    catch (CoreException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        monitor.worked(1);
    }

    /**
     * Get the message used for opening the file in the UI progress monitor
     * 
     * @return Opening file message
     */
    protected String getOpeningFileMessage() {
        return Messages.getString("SimpleNewFileWizard.OPENING_FILE");
    }

    /**
     * Get the message used for displaying in the UI progress monitor
     * 
     * @param fileName File name
     * @return Creating file message
     */
    protected String getCreatingFileMessage(String fileName) {
        return Messages.format("SimpleNewFileWizard.CREATING_FILE", fileName);
    }

    /**
     * Create a new file resource in the selected container and with the selected name. Missing containers along the
     * path are created if {@link #tryCreateContainer()} allows it. Returns the new file resource, or null if the file
     * already existed.
     */
    protected IFile createNewFile(String containerName, String fileName, IProgressMonitor monitor) throws CoreException {
        IContainer container = getSelectedContainer(containerName, monitor);
        // The name is parsed as a path relative to the container, so it may contain folder
        // segments.
        final IFile file = container.getFile(new Path(fileName));
        try {
            // The stream is opened before the existence check, so subclasses are called in both
            // cases.
            InputStream stream = openContentStream(container, file);
            if (file.exists()) {
                if (handleFileExists()) {
                    // Forced overwrite that keeps local history. The method still returns null
                    // below, as for an untouched existing file.
                    file.setContents(stream, true, true, monitor);
                }
                return null;
            }
            // force=false: creation fails if the workspace is out of sync with the file system at
            // this location.
            file.create(stream, false, monitor);
            stream.close();
        }
        catch (IOException e) {
            // Rethrown unchecked because this method only declares CoreException.
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * Return the resource container for the container name entered on the main page.
     * 
     * @return Resource container
     * @throws CoreException
     */
    protected IContainer getSelectedContainer() throws CoreException {
        return getSelectedContainer(mMainPage.getContainerName(), new NullProgressMonitor());
    }

    /** Return the resource container for the given name */
    public IContainer getSelectedContainer(String containerName, IProgressMonitor monitor) throws CoreException {
        IContainer result = null;
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IPath containerPath = new Path(containerName);
        // The name is resolved against the workspace root, e.g. "/proj/src" means folder src in
        // project proj.
        boolean exists = root.exists(containerPath);
        if (exists) {
            IResource resource = root.findMember(containerPath);
            if (resource instanceof IContainer) {
                result = (IContainer) resource;
            }
            else {
                throwCoreException("The path \"" + containerName + "\" does not point to a folder or project");
            }
        }
        else if (!exists && tryCreateContainer()) {
            String[] segments = containerPath.segments();
            IContainer[] doneSegments = new IContainer[segments.length];
            // With no segments, result stays null.
            if (segments.length > 0) {
                IProject project = root.getProject(segments[0]);
                if (!project.exists()) {
                    project.create(monitor);
                    project.open(monitor);
                }
                doneSegments[0] = project;
                int i;
                for (i = 1; i < segments.length; i++) {
                    doneSegments[i] = getFolder(doneSegments[i - 1], segments[i], monitor);
                }
                // After the loop i equals segments.length, so this is the deepest container; for
                // one segment it is the project.
                result = doneSegments[i - 1];
            }
        }
        else {
            throwCoreException("Container \"" + containerName + "\" does not exist.");
        }
        return result;
    }

    /**
     * Get the folder with the given name from an existing container. If the folder does not exist, create it.
     * 
     * @param parent Resource container
     * @param folderName Folder name
     * @param monitor Progress monitor
     * @return Folder
     * @exception CoreException
     */
    private IFolder getFolder(IContainer parent, String folderName, IProgressMonitor monitor) throws CoreException {
        IFolder folder = parent.getFolder(new Path(folderName));
        if (!folder.exists()) {
            // force=true, local=true: the folder is created even if it already exists on disk but
            // not in the workspace.
            folder.create(true, true, monitor);
        }
        return folder;
    }
    
    /**
     * Return whether a container which does not exist should be created. Default implementation returns false, subclasses may override this to
     * change the behavior.
     * 
     * @return true=Create container, false=Throw exception
     */
    public boolean tryCreateContainer() {
        return false;
    }

    /** Optionally create an additional property file */
    protected void createPropertyFile(IFile file, IProgressMonitor monitor) throws CoreException {
    }

    /**
     * Return the file created by the last finish, or null if none was created.
     * 
     * @return Created file
     */
    public IFile getCreatedFile() {
        return mCreatedFile;
    }

    /**
     * Return whether the editor on the created file is to be opened automatically after creation.
     * 
     * @return true=Open editor automatically, false=Do not open editor automatically
     */
    public boolean isOpenEditor() {
        return mOpenEditor;
    }

    /**
     * Set whether the editor on the created file is to be opened automatically after creation.
     * 
     * @param openEditor true=Open automatically, false=Do not open automatically
     */
    public void setOpenEditor(boolean openEditor) {
        mOpenEditor = openEditor;
    }

    /**
     * Return whether an existing file is to be overwritten with the new content. Default implementation returns true; subclasses may override
     * this method to change the behavior.
     * 
     * @return Return whether existing files are overwritten
     */
    public boolean handleFileExists() {
        return true;
    }
}
