/*
 * Tree content provider for the variables view, filled from workspace resource deltas. A single
 * delta visitor, owned by an inner listener, serves both live changes and full rebuilds.
 * fullUpdate clears the tree and computes a delta from an empty element tree to the current one,
 * so every existing resource arrives as ADDED. The visitor inserts variable definition files, and
 * also projects and folders when the show-all flag is set, and removes them on REMOVED deltas. The
 * constructor populates the tree before registering with the workspace, and dispose unregisters.
 */
package de.dorrevia.mtext.workbench.datadictionary.views;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.views.AbstractTreeContentProvider;
import de.dorrevia.mtext.workbench.datadictionary.classic.DataDictionaryClassic;

import org.eclipse.core.internal.events.ResourceDelta;
import org.eclipse.core.internal.events.ResourceDeltaFactory;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.internal.watson.ElementTree;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provider for the variables view.<p/>
 *
 */
public class VariableViewContentProvider extends AbstractTreeContentProvider implements IStructuredContentProvider, ITreeContentProvider {

    /**
     * Created in the constructor and registered with the workspace until dispose.
     */
    private ResourceChangeListener mResourceChangeListener;
    /**
     * When true, project and folder deltas are also inserted or removed, not just variable
     * definition files.
     */
    private boolean mShowAllProjects = false;

    private class ResourceChangeListener implements IResourceChangeListener {

        /**
         * Created once per listener and reused by fullUpdate through getDeltaVisitor.
         */
        private final IResourceDeltaVisitor mDeltaVisitor = createDeltaVisitor();

        /**
         * Handle a change in the workspace resources.
         */
        public void resourceChanged(IResourceChangeEvent event) {
            IResourceDelta delta = event.getDelta();
            // Events that carry no delta are ignored.
            if (delta != null) {
                try {
                    delta.accept(mDeltaVisitor);
                } catch (CoreException e) {
                    // A visiting failure is logged rather than rethrown, so the listener returns
                    // normally.
                    DataDictionaryClassic.logError(this.getClass(), "Resource change listener failed.", e);
                }
            }
        }

        /**
         * Creates the delta visitor that tracks all resource changes.
         * 
         * @return the delta visitor
         */
        private IResourceDeltaVisitor createDeltaVisitor() {
            return new IResourceDeltaVisitor() {
                public boolean visit(IResourceDelta resourceDelta) throws CoreException {
                    IResource resource = resourceDelta.getResource();
                    if (resource instanceof IFile || resource instanceof IFolder || resource instanceof IProject) {
                        // && binds tighter than ||, so this reads: a variable definition file, or
                        // a folder or project while show-all is on.
                        if (isVariableDefinitionFile(resource) || mShowAllProjects && !(resource instanceof IFile)) {
                            switch (resourceDelta.getKind()) {
                                case IResourceDelta.ADDED:
                                case IResourceDelta.CHANGED:
                                    // For ADDED and CHANGED, insertion happens only when
                                    // isResourceContentChange accepts the kind and flags;
                                    // otherwise the tree is left as it is.
                                    if (WorkspaceResourceUtils.isResourceContentChange(resourceDelta.getKind(), resourceDelta.getFlags())) {
                                        insert(resource);
                                    }
                                    break;
                                case IResourceDelta.REMOVED:
                                    // REMOVED deltas drop the resource whatever its other flags.
                                    remove(resource);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // The workspace root and any other non-file, non-container resource are
                        // traversed but never inserted.
                        return true;
                    }
                    // Files have no children, so descent stops there. Folders and projects return
                    // true, so their children are visited even when the container itself is not
                    // inserted.
                    return resource instanceof IFile ? false : true;
                }

                private boolean isVariableDefinitionFile(IResource resource) {
                    if (resource instanceof IFile) {
                        // Only files that WorkbenchResourceType classifies as VARIABLE count as
                        // definition files.
                        if (WorkbenchResourceType.getResourceType((IFile)resource) == WorkbenchResourceType.VARIABLE) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
        IResourceDeltaVisitor getDeltaVisitor() {
            return mDeltaVisitor;
        }
    }

    public VariableViewContentProvider(AbstractTreeViewer treeViewer) {
        super(treeViewer);
        // The listener must exist before fullUpdate, which uses its visitor. Populating before
        // registering means the initial fill is not interleaved with live deltas from this
        // listener.
        this.mResourceChangeListener = new ResourceChangeListener();
        fullUpdate();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this.mResourceChangeListener);
    }

    public void fullUpdate() {
        // Clears earlier contents, so resources that no longer qualify do not remain in the tree.
        clear();
        // The cast relies on the workspace being the internal Workspace implementation, which
        // exposes the element tree.
        Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
        ElementTree fullTree = workspace.getElementTree();
        ElementTree emptyTree = new ElementTree();
        // Comparing an empty tree with the full one from the root makes every existing resource
        // appear as an ADDED delta.
        ResourceDelta delta = ResourceDeltaFactory.computeDelta(workspace, emptyTree, fullTree, Path.ROOT, 0L);
        // beginUpdate and endUpdate bracket the batch of inserts, and the finally block runs
        // endUpdate even when visiting fails.
        beginUpdate();
        try {
            delta.accept(mResourceChangeListener.getDeltaVisitor());
        } catch (CoreException e) {
            DataDictionaryClassic.logError(this.getClass(), "Full update failed", e);
            // The finally block still runs endUpdate before this return takes effect.
            return;
        } finally {
            endUpdate();
        }
    }

    public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        // nothing to do
    }

    protected Object resolveParent(Object child) {
        // The workspace root and non-resource elements have no parent in this tree.
        if (child instanceof IWorkspaceRoot) {
            return null;
        } else if (child instanceof IResource) {
            return ((IResource) child).getParent();
        } else {
            return null;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // Unregistering stops further deltas from reaching this provider after disposal.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this.mResourceChangeListener);
    }

    public boolean isShowAllProjects() {
        return mShowAllProjects;
    }

    /**
     * Initiates a full update only if flag changes.
     */
    public void setShowAllProjects(boolean showAllProjects) {
        // Rebuilds only on an actual change; setting true twice in a row triggers one full update.
        if (mShowAllProjects != showAllProjects) {
            mShowAllProjects = showAllProjects;
            fullUpdate();
        }
    }
}
