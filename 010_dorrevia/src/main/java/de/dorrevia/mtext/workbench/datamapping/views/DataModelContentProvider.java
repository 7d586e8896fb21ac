package de.dorrevia.mtext.workbench.datamapping.views;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.views.AbstractTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.tools.util.ArrayUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.internal.events.ResourceDelta;
import org.eclipse.core.internal.events.ResourceDeltaFactory;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.internal.watson.ElementTree;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ILazyTreePathContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class DataModelContentProvider extends AbstractTreeContentProvider implements IStructuredContentProvider,
        ITreeContentProvider, ILazyTreePathContentProvider {
    private ResourceChangeListener mResourceChangeListener;

    private boolean mShowAllProjects;

    private IProject mActiveProject;
    private Set<IStorage> mActiveReferences;
    private boolean mLinkWithSelection;

    /**
     * Create data model content provider
     * 
     * @param treeViewer Tree viewer that displays the content.
     */
    public DataModelContentProvider(TreeViewer treeViewer) {
        super(treeViewer);
        mShowAllProjects = false;

        // The listener must exist before fullUpdate(), which walks the workspace with its visitor.
        // It is registered only after the initial fill.
        mResourceChangeListener = new ResourceChangeListener();
        fullUpdate();

        // register the resource change listener
        ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceChangeListener);
    }

    public void fullUpdate() {
        clear();

        // The cast to the internal Workspace class is needed to reach the element tree for the
        // full-tree delta below.
        Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
        ElementTree emptyTree = new ElementTree();

        beginUpdate();
        try {
            // do a full update based on the elements of the active references
            if (mLinkWithSelection && mActiveProject != null && mActiveReferences != null) {
                // only insert references that refer to non-physical resources
                if (containsNonResourceElements(mActiveReferences)) {
                    // Non-physical or missing references cannot be found by walking the workspace,
                    // so only the references are inserted. resolveParent() places them under the
                    // active project.
                    for (IStorage stg : mActiveReferences) {
                        insert(stg);
                    }

                    // Returning here still runs endUpdate() in the finally block.
                    return;
                }
            }

            // do a full update based on the elements of the resource tree
            ElementTree fullTree = workspace.getElementTree();
            // Diffing an empty element tree against the whole workspace tree reports every
            // resource as ADDED, so the visitor used for live changes also builds the full tree.
            ResourceDelta delta = ResourceDeltaFactory.computeDelta(workspace, emptyTree, fullTree, Path.ROOT, 0L);

            try {
                delta.accept(mResourceChangeListener.getDeltaVisitor());
            } catch (CoreException e) {
                DataMappingPlugin.logError(getClass(), "Full update failed", e);
            }
        } finally {
            endUpdate();
        }
    }

    /**
     * True if any entry is not an IResource or does not exist on disk. An empty set gives false.
     */
    private boolean containsNonResourceElements(Set<IStorage> selection) {
        for (IStorage e : selection) {
            // check for not physical resources
            if (!(e instanceof IResource))
                return true;

            // check for not existing physical resources
            if (!((IResource) e).exists())
                return true;
        }

        return false;
    }

    // interface implemented by the subclass

    /**
     * The input of the viewer has changed. Nothing needs to be done here.
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    /**
     * Adds a child to the model. Do not call before within the beginUpdate() and endUpdate() calls. After an group of
     * insertions they must be applied to the model by using the updateModel call.
     * 
     * @param parent Parent object whose child is affected
     * @param child Where child has been added.
     */
    @Override
    protected void addToModel(Object parent, Object child) {
        // Only resources have a path, so other parents leave the viewer count unchanged. Passing
        // -1 makes updateChildCount() always push the count, because a real length is never -1.
        // The path drops its first segment, the workspace root, because the viewer's paths start
        // below its input.
        TreePath[] path = getParents(parent);
        if (path.length > 0) {
            Object[] segments = new Object[path[0].getSegmentCount() - 1];
            for (int i = 0; i < segments.length; i++)
                segments[i] = path[0].getSegment(i + 1);
            updateChildCount(new TreePath(segments), -1);
        }
    }

    /**
     * Resolve parent for specified child object
     * 
     * @param child
     * @return Parent of the child, or null if it has none.
     */
    @Override
    protected Object resolveParent(Object child) {
        // The workspace root is the top of every resource path and has no parent.
        if (child instanceof IWorkspaceRoot)
            return null;

        if (child instanceof IResource)
            return ((IResource) child).getParent();

        // Storage that is not a workspace resource is shown directly under the active project.
        if (child instanceof IStorage)
            return mActiveProject;

        return null;
    }

    @Override
    public void dispose() {
        super.dispose();
        // Removes the listener so the workspace stops calling into the disposed viewer.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceChangeListener);
    }

    public boolean isShowAllProjects() {
        return mShowAllProjects;
    }

    public void setShowAllProjects(boolean showAllProjects) {
        if (mShowAllProjects != showAllProjects) {
            mShowAllProjects = showAllProjects;

            // Showing all projects and linking with the selection exclude each other. Enabling one
            // clears the other.
            if (showAllProjects)
                mLinkWithSelection = false;

            fullUpdate();
        }
    }

    /**
     * Resolves path information for the specified element.
     * 
     * @param element
     * @return Full path from the root beginning with the workspace root element.
     */
    public TreePath[] getParents(Object element) {
        // handle resources
        if (element instanceof IResource) {
            // Builds the path from the root down by prepending each parent, stopping at the
            // workspace root. Non-resources get an empty array.
            IResource parent = (IResource) element;
            ArrayList<IResource> result = new ArrayList<IResource>();

            while (parent != null) {
                result.add(0, parent);

                if (parent instanceof IWorkspaceRoot)
                    break;

                parent = (IResource) parent.getParent();
            }

            return new TreePath[] {new TreePath(result.toArray(new IResource[result.size()]))};
        }

        return new TreePath[0];
    }

    /**
     * Update the amount of children of an object in the tree.
     * 
     * @param treePath Path to the parent whose child count needs to be updated.
     * @param currentChildCount Current count of children or -1 if the count is unknown.
     */
    @Override
    public void updateChildCount(TreePath treePath, int currentChildCount) {
        // Viewer callbacks can still arrive after the tree widget is disposed. Touching a disposed
        // tree would throw.
        if (!((TreeViewer) getTreeViewer()).getTree().isDisposed()) {
            Object[] children = getChildren(treePath);
            if (children != null && children.length != currentChildCount) {
                ((TreeViewer) getTreeViewer()).setChildCount(treePath, children.length);
            }
        }
    }

    /**
     * Return the element contents of a container
     * 
     * @param parentElement Container
     * @return Child elements of the container
     */
    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof VirtualDataModelNode) {
            return ((VirtualDataModelNode) parentElement).childrenToArray();
        } else if (parentElement instanceof DataModelNode) {
            try {
                return ((DataModelNode) parentElement).childrenToArray();
            } catch (RuntimeException e) {
                return new Object[0];
            }
        }

        Object[] result = super.getChildren(parentElement);

        // in case of a project ensure that metadata.xml is the last entry
        if (parentElement instanceof Project && result.length > 0) {
            for (int i = 0; i < result.length; i++) {
                if (result[i] instanceof IStorage
                        && ((IStorage) result[i]).getName().equalsIgnoreCase(MetadataBuilder.METADATAFILENAME)) {
                    for (int j = i; j < result.length - 1; j++)
                        ArrayUtils.swapItems(result, j + 1, j);
                    break;
                }
            }
        }

        // Add Resource Objects to the tree
        if (result.length == 0 && parentElement instanceof DataProvider) {
            Iterator<DataProvider> it = ((DataProvider) parentElement).iterator();
            ArrayList<DataProvider> children = new ArrayList<DataProvider>();

            while (it.hasNext()) {
                DataProvider next = it.next();
                children.add(next);

                insertChild(parentElement, next);
            }

            return children.toArray();
        }

        // Storage contents are parsed lazily, on the first request that finds no cached children.
        // A load error is inserted as a message string, so the failure shows in the tree. That
        // string then counts as a child and stops later reload attempts.
        if (result.length == 0 && parentElement instanceof IStorage) {
            IStorage file = (IStorage) parentElement;
            WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);

            // Resource types other than these three insert nothing, so the storage shows no
            // children.
            switch (resourceType) {
                case DOCUMENT_CONTAINER:
                    try {
                        final InputStream contents = file.getContents();

                        try {
                            // Document containers are read as ZIP-compressed content. The stream
                            // is closed in the finally block even when loading fails.
                            final Content content = new Content(contents, Compression.ZIP);
                            final EmbeddedObjects emb = new EmbeddedObjects();

                            emb.loadFromContent(content, CommonPlugin.getWorkbenchResourceProvider());

                            Iterator<DataProvider> providers = emb.getDataProviders();

                            while (providers.hasNext()) {
                                insertChild(parentElement, providers.next());
                            }
                        } finally {
                            contents.close();
                        }
                    } catch (Exception e) {
                        insertChild(parentElement, e.getLocalizedMessage());
                    }
                    break;
                case METADATA_CONTAINER:
                    try {
                        MetadataNodeInstance metadataRoot = ResourceMetadataProvider.loadResourceMetadata(
                                PathUtil.toDocumentName(file.getFullPath()), ResourceType.DOCUMENT_DATA_BINDING,
                                CommonPlugin.getWorkbenchResourceProvider(), true, true);

                        // The standard metadata node is always shown. The custom node is added at
                        // most once, and only if at least one non-system metadata node exists.
                        insertChild(parentElement, new VirtualDataModelNode(Messages
                                .getString("MetaDataTreeContentProvider.StandardMetadata"),
                                metadataRoot.getNode(), false));

                        for (DataModelNode item: metadataRoot.getNode().childrenToArray()) {
                            if (item instanceof MetadataNode && !((MetadataNode) item).isSystemNode()) {
                                insertChild(parentElement, new VirtualDataModelNode(Messages
                                        .getString("MetaDataTreeContentProvider.CustomMetadata"),
                                        metadataRoot.getNode(), true));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        insertChild(parentElement, e.getLocalizedMessage());
                    }
                    break;
                case DATA_MODEL:
                    try {
                        DataModelNode treeRoot = DataModelLoader.loadDataModel(file, CommonPlugin
                                .getWorkbenchResourceProvider());

                        int cnt = treeRoot.getChildLength();
                        for (int i = 0; i < cnt; i++)
                            insertChild(parentElement, treeRoot.getChild(i));
                    } catch (Exception e) {
                        insertChild(parentElement, e.getLocalizedMessage());
                    }
            }

            // Reads back through the model so the caller gets exactly what was inserted, error
            // messages included.
            return super.getChildren(parentElement);
        }

        return result;
    }

    /**
     * Gets the children of a tree path.
     */
    private Object[] getChildren(TreePath treePath) {
        Object[] children = null;

        // An empty path is the invisible root of the viewer, so its children are those of the
        // workspace root.
        if (treePath.getSegmentCount() == 0) {
            // add project nodes
            children = getChildren(ResourcesPlugin.getWorkspace().getRoot());
        } else {
            // retrieve children of project element
            Object parent = treePath.getLastSegment();
            children = getChildren(parent);
        }

        return children;
    }

    /**
     * Implementation of the ILazyTreePathContentProvider interface.
     * 
     * @param parentPath Path to the parent.
     * @param index Index of child.
     */
    public void updateElement(final TreePath parentPath, int index) {
        Object[] children = getChildren(parentPath);

        // Indexes outside the current children are ignored, because the viewer may ask for rows
        // that no longer exist.
        if (index > -1 && index < children.length) {
            // insert element at index and update its child count
            Object element = children[index];
            ((TreeViewer) getTreeViewer()).replace(parentPath, index, element);
            TreePath childPath = parentPath.createChildPath(element);
            updateChildCount(childPath, -1);
        }
    }

    /**
     * Update whether or not the specified path has children.
     * 
     * @param path Path to update.
     */
    @Override
    public void updateHasChildren(final TreePath path) {
        // A null child array counts as having no children.
        Object[] children = getChildren(path);
        ((TreeViewer) getTreeViewer()).setHasChildren(path, children == null ? false : children.length > 0);
    }

    /**
     * Receives the filter information from the project selection view part.
     * 
     * @param project Active project.
     * @param references Data model files that belong to the active project.
     * @return true if the filter has been changed
     */
    public boolean setActiveFilter(IProject project, IStorage[] references) {
        boolean modified = false;

        // The project counts as changed whenever either value is null, even if both are null.
        if (mActiveProject == null || project == null || !mActiveProject.equals(project)) {
            mActiveProject = project;
            modified = true;
        }

        if (references != null) {
            // Each new reference that was already known is removed from the old set. Entries left
            // over at the end were dropped from the filter.
            Set<IStorage> previousRefs = mActiveReferences;
            mActiveReferences = new HashSet<IStorage>();

            modified = modified || previousRefs == null || references.length != previousRefs.size();

            for (int i = 0; i < references.length; i++) {
                mActiveReferences.add(references[i]);

                if (!modified && (previousRefs == null || !previousRefs.contains(references[i])))
                    modified = true;
                else if (previousRefs != null)
                    previousRefs.remove(references[i]);
            }

            // still some elements not handled?
            if (!modified)
                modified = previousRefs != null && previousRefs.size() > 0;
        } else if (mActiveReferences != null) {
            // Clearing the references is a change only if there were references before.
            mActiveReferences = null;
            modified = true;
        }

        // refresh the tree unless all projects are shown
        if (modified && !mShowAllProjects)
            fullUpdate();

        return modified;
    }

    public void setLinkWithSelection(boolean value) {
        mLinkWithSelection = value;
        // Unlike setShowAllProjects(), this always rebuilds the tree, even when the value is
        // unchanged.
        if (value)
            mShowAllProjects = false;

        fullUpdate();
    }

    public boolean isLinkWithSelection() {
        return mLinkWithSelection;
    }

    /**
     * Resource change listener for providing notifications whenever there have been changes to the workspace contents.
     */
    private class ResourceChangeListener implements IResourceChangeListener {
        private final IResourceDeltaVisitor mDeltaVisitor;

        /**
         * Creates a new instance of the listener
         */
        public ResourceChangeListener() {
            mDeltaVisitor = createDeltaVisitor();
        }

        //
        // implementation of the IResourceChangeListener interface
        //

        /**
         * Notification that resources have been changed.
         * 
         * @param event Current event that describes the change of resources.
         */
        @Override
        public void resourceChanged(IResourceChangeEvent event) {
            IResourceDelta delta = event.getDelta();

            if (delta != null) {
                try {
                    delta.accept(mDeltaVisitor);
                } catch (CoreException e) {
                    DataMappingPlugin.logError(getClass(), "Resource change listener failed.", e);
                }
            }
        }

        /**
         * Creates a resource delta visitor for the data model tree viewer.
         * 
         * @return Visitor that will be used to walk through the current changes.
         */
        private IResourceDeltaVisitor createDeltaVisitor() {
            return new IResourceDeltaVisitor() {
                @Override
                public boolean visit(IResourceDelta resourceDelta) throws CoreException {
                    IResource resource = resourceDelta.getResource();

                    if (resource instanceof IStorage || resource instanceof IFolder || resource instanceof IProject) {
                        // stop for projects not referenced by the active project unless all projects are shown
                        if (!mShowAllProjects && mActiveProject != null
                                && !isReferenced(mActiveProject, resource.getProject(), new HashSet<IProject>()))
                            return false;

                        // only handle resources that are part of the data mapping
                        if (isDataModelDefinitionFile(resource) || isCompoundDocumentFile(resource)
                                || isProjectMetadataFile(resource) || mShowAllProjects && !(resource instanceof IStorage)) {
                            switch (resourceDelta.getKind()) {
                                case IResourceDelta.ADDED:
                                case IResourceDelta.CHANGED:
                                    // ADDED deltas pass through the same content-change check as
                                    // CHANGED ones.
                                    if (WorkspaceResourceUtils.isResourceContentChange(resourceDelta.getKind(), resourceDelta
                                            .getFlags()))
                                        insert(resource);
                                    break;
                                case IResourceDelta.REMOVED:
                                    remove(resource);
                                    break;
                                default:
                            }
                        }

                        // Files have no children to visit, but folders and projects must be
                        // descended into. Other resources, such as the workspace root, also
                        // continue.
                        return !(resource instanceof IStorage);
                    }

                    return true;
                }

                // The checked set stops endless recursion on cyclic project references. A project
                // whose references cannot be read counts as not referenced.
                private boolean isReferenced(IProject active, IProject search, Set<IProject> checked) {
                    if (!mLinkWithSelection)
                        return true;

                    checked.add(active);
                    if (active.equals(search))
                        return true;

                    IProject[] refs;
                    try {
                        refs = active.getReferencedProjects();
                    } catch (CoreException e) {
                        return false;
                    }

                    for (int i = 0; i < refs.length; i++)
                        if (!checked.contains(refs[i]) && isReferenced(refs[i], search, checked))
                            return true;

                    return false;
                }

                /*
                 * Return true if the resource specified is a meta data file of the currently selected project
                 */
                private boolean isProjectMetadataFile(IResource resource) {
                    // The project metadata file is tracked only when linking with the selection,
                    // and only in the active project.
                    if (mLinkWithSelection && mActiveProject != null && resource instanceof IStorage
                            && mActiveProject.equals(resource.getProject())
                            && ((IStorage) resource).getName().equalsIgnoreCase(MetadataBuilder.METADATAFILENAME))
                        return true;

                    return false;
                }

                /*
                 * Determines if the specified resource delta represents a data model definition file.
                 */
                private boolean isDataModelDefinitionFile(IResource resource) {
                    if (resource instanceof IStorage) {
                        IStorage storage = (IStorage) resource;
                        boolean result = WorkbenchResourceType.getResourceType(storage) == WorkbenchResourceType.DATA_MODEL;

                        // While linking with a reference list, only listed files count.
                        if (result && mLinkWithSelection && mActiveReferences != null)
                            return mActiveReferences.contains(storage);

                        return result;
                    }

                    return false;
                }

                /*
                 * Determines if the specified resource delta represents a compound doc.
                 */
                private boolean isCompoundDocumentFile(IResource resource) {
                    if (resource instanceof IStorage) {
                        IStorage storage = (IStorage) resource;
                        boolean result = WorkbenchResourceType.getResourceType(storage) == WorkbenchResourceType.DOCUMENT_CONTAINER;

                        if (result && mLinkWithSelection && mActiveReferences != null)
                            return mActiveReferences.contains(storage);

                        return result;
                    }

                    return false;
                }
            };
        }

        /**
         * Returns the visitor that will be used with resource deltas.
         * 
         * @return the mDeltaVisitor Delta visitor.
         */
        IResourceDeltaVisitor getDeltaVisitor() {
            return mDeltaVisitor;
        }
    }

}
