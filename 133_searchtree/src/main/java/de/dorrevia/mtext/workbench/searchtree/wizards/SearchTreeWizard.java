/*
 * Shared base of the search tree wizards: subclasses choose the page, title, save folder,
 * extension and root node properties, and this class writes the file and opens it. The workbench
 * calls init first, which narrows the selection to a project, and addPages then builds the page
 * from that selection. performFinish reads the target project and file name from the page and runs
 * doFinish on a forked thread, where a tree file holding only a root folder node is created or
 * overwritten. openContentStream sets mRoot, which writeRootNodeFile later reads for its file
 * name, so the two must run in that order.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeEditor;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeLoader;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeNode;
import de.dorrevia.mtext.workbench.searchtree.modeltree.NodeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * This the wizard implementation to create a new *.mst
 * or *.dst
 */
abstract class SearchTreeWizard extends Wizard implements INewWizard {

    /**
     * Set in addPages; performFinish reads the target project and the file name from it.
     */
    private SearchTreeWizardPage mWizardPage;
    /**
     * The selection given to init, with a non-project resource replaced by its project, used to
     * preselect a project on the page.
     */
    private ISelection mSelection;

    /**
     * Root folder node of the tree last built by openContentStream; null until then.
     */
    private ModelTreeNode mRoot;


    public SearchTreeWizard() {
        // Lets getContainer().run show progress for the two work units of doFinish.
        setNeedsProgressMonitor(true);
    }

    @Override
    public void addPages() {
        mWizardPage = createPage(mSelection);
        addPage(mWizardPage);
    }

    abstract SearchTreeWizardPage createPage(ISelection selection);


    @Override
    public boolean performFinish() {
        // The page selection is cast to a structured selection, and its first element is taken as
        // the target project.
        IStructuredSelection structuredSelection = (IStructuredSelection) mWizardPage
                        .getSelection();
        final IProject project = (IProject) structuredSelection.getFirstElement();
        final String fileName = mWizardPage.getFileName();
        IRunnableWithProgress op = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                    doFinish(project, fileName, monitor);
                } catch (CoreException e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };
        try {
            // fork is true so doFinish runs off the UI thread, and cancelable is false so the
            // progress monitor offers no cancel.
            getContainer().run(true, false, op);
        } catch (InterruptedException e) {
            return false;
        } catch (InvocationTargetException e) {
            // CoreExceptions from doFinish arrive wrapped; the dialog shows the inner message, and
            // returning false keeps the wizard open.
            Throwable realException = e.getTargetException();
            MessageDialog.openError(getShell(), Messages.getString("ModelSearchTreeWizard.Error"),
                            realException.getMessage());
            return false;
        }
        return true;
    }

    public abstract String getSaveFolder();

    public abstract String getFileExtension();

    /**
     * The worker method. It will find the container, create the
     * file if missing or just replace its contents, and open
     * the editor on the newly created file.
     */
    protected void doFinish(IProject project, String fileName,
                    IProgressMonitor monitor) throws CoreException {
        // Two units of work: one for writing the file and one for scheduling the editor.
        monitor.beginTask(Messages.format("ModelSearchTreeWizard.Creating", fileName), 2);
        final IFile mstFile = project.getFile(fileName);
        // An existing file is replaced only after the user confirms; if the user declines, nothing
        // is written but the editor still opens on the existing file.
        if (!mstFile.exists()
                        || CommonPlugin.confirmMessage(
                                Messages.getString("SearchTreeWizard.CONFIRM_OVERWRITE_TITLE"),
                                Messages.format("SearchTreeWizard.CONFIRM_OVERWRITE_MESSAGE",
                                        fileName, project.getName()))) {
            try {
                // Must come before writeRootNodeFile, because it creates mRoot, whose id names the
                // root node file.
                InputStream stream = openContentStream(mstFile.getCharset());
                if (mstFile.exists()) {
                    // An existing file is updated with force and keepHistory both true; a new file
                    // is created with force true.
                    mstFile.setContents(stream, true, true, monitor);
                } else {
                    mstFile.create(stream, true, monitor);
                }
                stream.close();
                // Subclasses that return false skip this second file, so their root node needs no
                // id.
                if (isRootFolderVisible()) {
                    writeRootNodeFile(project);
                }
            } catch (IOException e) {
                // Failures while building or writing are logged and not rethrown, so doFinish goes
                // on to open the editor and performFinish returns true.
                SearchTreePlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            } catch (ClassCastException e) {
                SearchTreePlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            } catch (ParserConfigurationException e) {
                SearchTreePlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            } catch (ClassNotFoundException e) {
                SearchTreePlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            } catch (InstantiationException e) {
                SearchTreePlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            } catch (IllegalAccessException e) {
                SearchTreePlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
            }

        }
        monitor.worked(1);
        monitor.setTaskName(Messages.getString("ModelSearchTreeWizard.Opening"));
        // The editor is opened later on the display thread, because doFinish itself runs on the
        // forked worker thread.
        getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbenchPage page =
                                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                try {
                    IDE.openEditor(page, mstFile, true);
                } catch (PartInitException e) {
                    SearchTreePlugin.logError(getClass(), "Failed to open editor.", e); //$NON-NLS-1$
                }
            }
        });
        monitor.worked(1);
    }

    protected void writeRootNodeFile(IProject project) throws IOException, CoreException {
        IFolder folder = ModelTreeEditor.createSaveFolder(project, getSaveFolder());
        // The file is named by the root id plus the extension: a root id root1 with extension .mst
        // gives root1.mst in the subclass's save folder, holding an empty model list document.
        IFile file = folder.getFile(mRoot.getId() + getFileExtension());
        ModelTreeLoader.saveModelTreeDocument(ModelTreeLoader.createEmptyModelListDocument(), file);
    }

    /**
     * Builds the initial file contents: a tree holding only the root folder node.
     */
    private InputStream openContentStream(String encoding)
                    throws ParserConfigurationException,
                    ClassCastException, ClassNotFoundException, InstantiationException,
                    IllegalAccessException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A null name, description or id from a subclass passes straight into the node.
        mRoot = new ModelTreeNode(NodeType.folder, getRootNodeName(),
                        getRootNodeDescription(), getRootNodeId());
        mRoot.setSortOrder(getRootNodeSortOrder());
        // IO and Core errors during serialization are logged here; the returned stream then holds
        // whatever bytes were written before the failure.
        Exception error = null;
        try {
            ModelTreeLoader.saveModelTreeDocument(mRoot, bos);
        } catch (IOException e) {
            error = e;
        } catch (CoreException e) {
            error = e;
        } finally {
            if (error != null) {
                SearchTreePlugin.logError(this.getClass(), error.getMessage(), error);
            }
        }
        return new ByteArrayInputStream(bos.toByteArray());
    }


    /**
     * The default of true makes doFinish also write the root node file; overriding it with false
     * skips that file.
     */
    public boolean isRootFolderVisible() {
        return true;
    }

    public abstract String getRootNodeName();


    public abstract String getRootNodeDescription();

    public String getRootNodeId() {
        // The default id comes from the editor's name generator and serves as both the root node
        // id and the root node file name.
        return ModelTreeEditor.getNewName();
    }

    public ModelTreeEditor.SortOrder getRootNodeSortOrder() {
        // Default sort order for the new root folder.
        return ModelTreeEditor.SortOrder.custom;
    }

    /**
     * We will accept the selection in the workbench to see if
     * * we can initialize from it.
     *
     * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // An empty selection gives null here, which fails the instanceof check and leaves the
        // selection unchanged.
        Object selected = selection.getFirstElement();
        if (selected instanceof IResource) {
            IResource resource = (IResource) selected;
            if (resource.getType() != IResource.PROJECT) {
                // A selected file or folder is replaced by its project so the page can preselect
                // the matching table row.
                selection = new StructuredSelection(resource.getProject());
            }
        }
        mSelection = selection;
        // getWizardTitle is abstract; each subclass returns a localized title.
        setWindowTitle(getWizardTitle());
    }

    abstract String getWizardTitle();

}
