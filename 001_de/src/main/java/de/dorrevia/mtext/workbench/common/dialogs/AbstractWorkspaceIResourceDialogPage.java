/*
 * Base page for dialogs that list workspace resources in a tree for the user to pick from.
 * loadContents sets the workspace root as input. A subclass creates the TreeViewer and fills the
 * provider fields, after which initTreeViewer attaches providers, comparator, filters, input and
 * selection listener. isVisible decides what appears: inaccessible and dot-named resources are
 * hidden, projects and folders go through the IFileDialogFilter, and unless empty folders are
 * shown a container must hold at least one visible file. updateErrorStatus sends an error to the
 * dialog and keeps it in mStatus.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.workbench.common.provider.PathUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * This class holds all the part which interest
 * the IResources are shown
 */
public abstract class AbstractWorkspaceIResourceDialogPage<T> extends AbstractSelectionStatusDialogPage<T> 
{
    protected List<ViewerFilter> mFilters;

    protected IContentProvider mContentProvider;

    protected ILabelProvider mLabelProvider;

    /**
     * May be null, which isVisible treats as accepting everything; createShowAllButton reads its
     * label without a null check, so that button needs a filter.
     */
    protected final IFileDialogFilter mFileFilter;

    /**
     * While false, every project or folder shown costs a walk of its subtree looking for a visible
     * file.
     */
    protected boolean mShowEmptyFolders;

    /**
     * Tree viewer input
     */
    protected Object mInput;

    protected TreeViewer mViewer;

    protected Button mShowAllButton;

    protected Status mStatus;

    protected static final int INITIAL_TREE_WIDTH = 60;

    protected static final int INITIAL_TREE_HEIGHT = 18;

    /**
     * Sorts tree entries by name.
     */
    protected ResourceComparator mComparator;
    
    public AbstractWorkspaceIResourceDialogPage(AbstractSelectionStatusDialogAdapter dialog, IFileDialogFilter filter)
    {
        super(dialog);
        mFilters = new ArrayList<ViewerFilter>();
        mShowEmptyFolders = false;                // TODO use CEditorPlugin.getShowEmptyFoldersPreference();       
        mFileFilter = filter;
        mComparator = new ResourceComparator(ResourceComparator.NAME);                 // TODO use CEditorPlugin.getCEditorViewCompare();
    }

    /**
     * Must run before initTreeViewer, because that passes mInput to setInput.
     */
    public void loadContents()
    {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        mInput = root;
    }
    
    protected abstract ViewerFilter createDefaultViewerFilter();
    
    protected abstract TreeViewer createTreeViewer(Composite parent);
    
    /**
     * mViewer and the providers must be set first. setInput comes after the content provider
     * because a JFace viewer requires one when its input is set.
     */
    protected void initTreeViewer()
    {
        mViewer.setContentProvider(mContentProvider);
        mViewer.setLabelProvider(mLabelProvider);
        mViewer.setComparator(mComparator);
        // Apply filters if any
        if (mFilters != null)
        {
            for (int i = 0; i != mFilters.size(); ++i)
            {
                mViewer.addFilter(mFilters.get(i));
            }
        }
        mViewer.setInput(mInput);
        mViewer.addSelectionChangedListener(getTreeSelectionChangedListener());
    }
 
    protected abstract ISelectionChangedListener getTreeSelectionChangedListener();
    
    /**
     * The composite gets a two-column grid holding the checkbox. No listener is attached here, so
     * toggling the filter's showAll is left to the caller.
     */
    protected void createShowAllButton(Composite composite)
    {
        
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout layout = new GridLayout(2, false);
        layout.marginLeft = 5;
        layout.marginRight = 5;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        composite.setLayout(layout);

        mShowAllButton = new Button(composite, SWT.CHECK);
        mShowAllButton.setText(mFileFilter.getShowAllButtonLabel());
        mShowAllButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    }

    private boolean isDotResource(IResource resource) 
    {
        return resource.getName().startsWith(".");
    }

    /**
     * Checks run in a fixed order: accessibility, then dot names, then projects before containers.
     * IProject is itself an IContainer, so reversing those two branches would send projects
     * through the folder rule instead of the project filter.
     */
    protected boolean isVisible(IResource resource) throws CoreException
    {
        if (!resource.isAccessible())
        {
            return false;
        }
        
        // dont show resources starting with '.'
        if (isDotResource(resource))
        {
            return false;
        }

        if (resource instanceof IProject)
        {
            IProject project = (IProject) resource;
            boolean accepted = mFileFilter == null || mFileFilter.accept(project);
            if (accepted && !mShowEmptyFolders)
            {
                accepted = containsVisibleMembers(project);
            }
            return accepted;
        }
        
        if (resource instanceof IContainer )
        {
            IContainer container = (IContainer)resource;
            boolean accepted = mFileFilter == null || mFileFilter.accept(container);
            if (accepted && !mShowEmptyFolders)
            {
                // With empty folders hidden, an accepted folder shows only if some file below it
                // is visible. A folder whose only file is .gitignore is therefore hidden, because
                // dot files fail isVisible.
                return containsVisibleMembers((IContainer) resource);                
            }
            return accepted;
        }
        
        if (resource instanceof IFile )
        {
            IFile file = (IFile) resource;
            boolean result = mFileFilter == null ? true : mFileFilter.accept(file);
            return result;
        }
        return true;
    }
    
    /**
     * Checks whether the container holds at least one visible file.
     * @throws CoreException
     */
    boolean containsVisibleMembers(IContainer container) throws CoreException
    {
        // accept walks the container and all its descendants with the visitor.
        VisibleCheck check = new VisibleCheck();
        container.accept(check);
        return check.isVisible();
    }
    
    private class VisibleCheck implements IResourceVisitor
    {
        private boolean mVisible;
        
        @Override
        public boolean visit(IResource resource) throws CoreException
        {
            // Once a visible file is found, returning false stops descent into further members;
            // later siblings are still called but return at once. This also keeps a true result
            // from being overwritten by a later invisible file.
            if (mVisible)
            {
                return false;
            }                
            if (resource instanceof IFile)
            {
                // Only files decide the result; folders are descended into but never counted as
                // visible on their own.
                mVisible = AbstractWorkspaceIResourceDialogPage.this.isVisible(resource);
            }  
            return true;
        }
        
        public boolean isVisible()
        {
            return mVisible;
        }
    }

    /**
     * Get the resources from the tree selection. If selection is not available return
     * an empty ArrayList.
     * 
     * @return a List<IResource> with the selected elements in the tree viewer or a empty list.
     */
    protected List getTreeSelectionList()
    {
        // An empty list rather than null is returned when there is no viewer or selection, so
        // callers can iterate without checks.
        if (null != mViewer)
        {
            IStructuredSelection structuredSelection = (IStructuredSelection) mViewer
                    .getStructuredSelection();

            if (null != structuredSelection)
            {
                return structuredSelection.toList();
            }
        }
        return new ArrayList();
    }

    protected Status getStatus()
    {
        return mStatus;
    }

    /**
     * Sets the status to error.
     * 
     * @param message
     *            error message
     */
    public void updateErrorStatus(String message)
    {
        // A null message is ignored and leaves mStatus unchanged. Otherwise the error is shown
        // through the dialog's status handling and remembered for getStatus.
        if (message != null)
        {
            Status status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message,
                    null);
            updateStatus(status);
            mStatus = status;
        }
    }
    
    protected String getPathString(IPath path)
    {
        return PathUtil.toWorkspacePath(path.toOSString());
    }

    protected String getFilePathString(IFile file, boolean absolute)
    {
        IPath path = getFilePath(file, absolute);
        return getPathString(path);
    }

    /**
     * The full path starts with the project, so /proj/templates/a.xml stays as is when absolute
     * and becomes templates/a.xml otherwise.
     */
    protected IPath getFilePath(IFile file, boolean absolute)
    {
        IPath path;
        if (absolute)
        {
            path = file.getFullPath();
        } else
        {
            path = file.getFullPath().removeFirstSegments(1);
        }
        return path;
    }
}
