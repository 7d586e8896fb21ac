/*
 * Creates the document search tree file in the workspace project at /Configuration, which init
 * looks up once, instead of in a project the user picks. createPage preselects that project on a
 * page that shows no project list, so performFinish takes it as the target. When the project is
 * absent the selection is empty, and doFinish stops with an error before anything is written. The
 * root node is built with a null name, description, id and sort order, and no separate root node
 * file is written.
 */
package de.dorrevia.mtext.workbench.searchtree.wizards;

import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.modeltree.ModelTreeEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard to create a new search tree for document selection.
 *
 */
public class DocumentSearchTreeWizard extends SearchTreeWizard implements INewWizard {
    /**
     * Workspace-root path that init looks up; only a project at this path counts, and a folder or
     * file there is ignored.
     */
    protected static final String CONTAINER_NAME = "/Configuration";

    /**
     * Set only by init; it stays null when nothing exists at the path or the member found there is
     * not a project.
     */
    private IProject mConfigurationProject = null;

    @Override
    SearchTreeWizardPage createPage(ISelection selection) {
        // without a configuration project, doFinish reports the missing project
        if (mConfigurationProject == null) {
            return new DocumentSearchTreeWizardPage(StructuredSelection.EMPTY);
        }
        return new DocumentSearchTreeWizardPage(new StructuredSelection(mConfigurationProject));
    }

    @Override
    public String getSaveFolder() {
        return ".documenttree";
    }

    @Override
    public String getRootNodeName() {
        return null;
    }

    @Override
    public String getRootNodeDescription() {
        return null;
    }

    @Override
    public boolean isRootFolderVisible() {
        // False makes doFinish skip writeRootNodeFile, so only the tree file itself is created.
        return false;
    }

    @Override
    public ModelTreeEditor.SortOrder getRootNodeSortOrder() {
        return null;
    }

    @Override
    public String getRootNodeId() {
        // Null replaces the generated id of the base class, so the root node carries no id.
        return null;
    }

    @Override
    public String getFileExtension() {
        return ".dst";
    }

    @Override
    String getWizardTitle() {
        return Messages.getString("DocumentSearchTreeWizard.TITLE");
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource resource = root.findMember(new Path(CONTAINER_NAME));
        if (resource != null && resource.exists() && (resource instanceof IProject)) {
            mConfigurationProject = (IProject) resource;
        }

    }

    @Override
    protected void doFinish(IProject project, String fileName, IProgressMonitor monitor) throws CoreException {
        // The check sits here rather than in performFinish so that the error reaches the wizard's
        // error dialog through the wrapped CoreException, and finishing returns false.
        if (mConfigurationProject == null) {
            IStatus status = new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.searchtree", IStatus.OK,
                            Messages.getString("DocumentSearchTreeWizard.PROJECT_CONFIGURATION_MISSING_ERROR"), null);
            throw new CoreException(status);
        }

        super.doFinish(project, fileName, monitor);
    }


}
