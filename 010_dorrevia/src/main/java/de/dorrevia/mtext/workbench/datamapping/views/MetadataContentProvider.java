/*
 * Feeds a lazy TreeViewer with metadata-bearing workspace resources, keeping the model held by
 * AbstractTreeContentProvider current through insert and remove. One ResourceChangeListener is
 * registered in the constructor and removed in dispose, and it runs its delta visitor on every
 * workspace change. fullUpdate clears the model and sends the same visitor a delta computed from
 * an empty element tree to the current one, so resources that already exist pass through the same
 * filter as live changes. The visitor reads shared filter state: active project, active
 * references, link-with-selection, existing-metadata-only and resource type. setActiveFilter and
 * the setters change that state and mostly trigger fullUpdate. The viewer asks for children by
 * tree path through updateChildCount, updateElement and updateHasChildren.
 */
package de.dorrevia.mtext.workbench.datamapping.views;

import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.views.AbstractTreeContentProvider;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.internal.events.ResourceDelta;
import org.eclipse.core.internal.events.ResourceDeltaFactory;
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

public class MetadataContentProvider extends AbstractTreeContentProvider implements
    IStructuredContentProvider, ITreeContentProvider, ILazyTreePathContentProvider
{
	/**
	 * The resource change listener.
	 */
	protected class ResourceChangeListener implements IResourceChangeListener
	{
		/**
		 * Built once per listener and reused by fullUpdate through getDeltaVisitor, so live events
		 * and full rebuilds apply identical filtering.
		 */
		private final IResourceDeltaVisitor mDeltaVisitor;
		
		/**
		 * Constructor.
		 */
		protected ResourceChangeListener()
		{
			mDeltaVisitor = createDeltaVisitor();
		}
	
		/**
         * {@inheritDoc}
         */
        @Override
        public void resourceChanged(IResourceChangeEvent event)
        {
            IResourceDelta delta = event.getDelta();

            // Events that carry no delta are ignored.
            if(delta != null)
            {
                try
                {
                    delta.accept(mDeltaVisitor);
                }
                catch(CoreException e)
                {
                    // The error is logged and not rethrown, so the listener stays registered and
                    // handles later events.
                    DataMappingPlugin.logError(getClass(),"Resource change listener failed.", e); //$NON-NLS-1$
                }
            }
        }

        protected IResourceDeltaVisitor createDeltaVisitor()
        {
            IResourceDeltaVisitor result = new IResourceDeltaVisitor()
            {
                @Override
                public boolean visit(IResourceDelta resourceDelta) throws CoreException
                {
                    IResource resource = resourceDelta.getResource();

                    // Only storages, folders and projects are filtered. Any other resource, such
                    // as the workspace root, returns true at the end so its children are still
                    // visited.
                    if(resource instanceof IStorage || resource instanceof IFolder || resource instanceof IProject)
                    {
                        // Returning false prunes the whole subtree, so projects that cannot be
                        // reached from the active project through references are skipped entirely.
                        // A fresh set is passed on each call to guard against reference cycles.
                        if(mActiveProject != null && !isReferenced(mActiveProject, resource.getProject(), new HashSet<IProject>()))
                        {
                            return(false);
                        }
                        
                        if(isMetadataFile(resource))
                        {
                            switch(resourceDelta.getKind())
                            {
                                case IResourceDelta.ADDED:
                                case IResourceDelta.CHANGED:
                                    // ADDED and CHANGED share this path. The resource is inserted
                                    // only when WorkspaceResourceUtils accepts the delta's kind
                                    // and flags.
                                    if(WorkspaceResourceUtils.isResourceContentChange(resourceDelta.getKind(), resourceDelta.getFlags()))
                                    {
                                        insert(resource);
                                    }
                                    break;
                                case IResourceDelta.REMOVED:
                                    remove(resource);
                                    break;
                            }
                        }
                        
                        // Storages are leaves, so descent stops there. Folders and projects return
                        // true so their members are visited.
                        return(!(resource instanceof IStorage));
                    }
                    
                    return(true);
                }

                // Searches depth-first through the projects that the active project references.
                // For example, if A references B and B references C, then searching for C from A
                // goes through B and returns true. The checked set stops a cycle such as A to B to
                // A from recursing forever.
                private boolean isReferenced(IProject active, IProject search, Set<IProject> checked)
                {
                    // if the project of the resource changes reference the active project the
                    // metadata tree has to display this resource too

                    if(!mLinkWithSelection)
                        return(true);

                    checked.add(active);

                    if(active.equals(search))
                    {
                        return(true);
                    }

                    IProject[] refs;

                    try
                    {
                        refs = active.getReferencedProjects();
                    }
                    catch(CoreException e)
                    {
                        // When a project's references cannot be read, that branch counts as not
                        // referencing the searched project.
                        return(false);
                    }

                    for(int i = 0;i < refs.length;i++)
                    {
                        if(checked.contains(refs[i]))
                            continue;

                        if(isReferenced(refs[i], search, checked))
                        {
                            return(true);
                        }
                    }

                    return(false);
                }

                // A storage passes only when three checks hold: its workbench resource type
                // matches the configured one, its metadata document exists (when only existing
                // metadata is shown), and it is one of the active references (when linked and
                // references are set).
                private boolean isMetadataFile(IResource resource)
                {
                    if(resource instanceof IStorage)
                    {
                        WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IStorage)resource);
                        
                        // The types are compared by reference.
                        if (mResourceType == resourceType.getResourceType())
                        {
                            DocumentName resourceName = DocumentName.fromPath(resource.getFullPath().toString());
                            DocumentName resourceMetadataName = MetadataBuilder.getResourceMetadataName(resourceName, resourceType.getResourceType());
                            // When the existing-only flag is off, the short-circuit skips the
                            // workspace lookup of the derived metadata name.
                            boolean result = !mShowExistingMetadataOnly || ResourcesPlugin.getWorkspace().getRoot().findMember(resourceMetadataName.toString()) != null;
                            
                            if(result && mLinkWithSelection && mActiveReferences != null)
                            {
                                return(mActiveReferences.contains(resource));
                            }
                            else
                            {
                                return(result);
                            }
                        }
                    }
                    
                    return(false);
                }
            };
            
            return(result);
        }
        
        IResourceDeltaVisitor getDeltaVisitor()
        {
            return(mDeltaVisitor);
        }
	}

	private ResourceChangeListener mResourceChangeListener = new ResourceChangeListener();
	/**
	 * null means the visitor applies no project restriction.
	 */
	protected IProject mActiveProject;
	/**
	 * null means no restriction by reference. setActiveFilter replaces this set instead of editing
	 * it.
	 */
	protected Set<IStorage> mActiveReferences;
	/**
	 * Also read by isReferenced, where false turns off the project-reference filter.
	 */
	protected boolean mLinkWithSelection;
	private boolean mShowExistingMetadataOnly;
    private ResourceType mResourceType;
	
	/**
	 * Constructor.
	 * 
     * @param treeViewer the tree viewer
	 */
	public MetadataContentProvider(TreeViewer treeViewer)
	{
		super(treeViewer);
		
		// The model is filled before the listener is registered, so changes made during
		// construction are not delivered as events.
		fullUpdate();
		
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceChangeListener);
	}

	public void fullUpdate()
	{
		// Clearing first means anything the visitor rejects under the current filter disappears
		// from the tree.
		clear();
		
		Workspace workspace = (Workspace)ResourcesPlugin.getWorkspace();
		// An empty tree acts as the old state, so the computed delta covers the whole current
		// workspace from Path.ROOT.
		ElementTree oldTree = new ElementTree();

		// Paired with endUpdate in the finally block, which also runs after the early return
		// below.
		beginUpdate();

		try
		{
			// When linked to a selection that holds storages which are not existing workspace
			// resources, the delta walk could not reach them. So the references are inserted
			// directly instead.
			if(mLinkWithSelection && mActiveProject != null && mActiveReferences != null && containsNonResourceElements(mActiveReferences))
			{
				for(IStorage storage : mActiveReferences)
				{
					insert(storage);
				}
				
				return;
			}
			
			ElementTree newTree = workspace.getElementTree();
			ResourceDelta delta = ResourceDeltaFactory.computeDelta(workspace, oldTree, newTree, Path.ROOT, 0l);

			try
			{
				delta.accept(mResourceChangeListener.getDeltaVisitor());
			}
			catch (CoreException e)
			{
				DataMappingPlugin.logError(getClass(), "Full update failed", e); //$NON-NLS-1$
			}
		}
		finally
		{
			endUpdate();
		}
	}

	/**
	 * Returns true at the first element that is not an IResource or no longer exists. An empty set
	 * returns false.
	 */
	private boolean containsNonResourceElements(Set<IStorage> selection)
	{
		for(IStorage e : selection)
		{
			if(!(e instanceof IResource) || !((IResource)e).exists())
			{
				return(true);
			}
		}
		
		return(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void addToModel(Object parent, Object child)
	{
		// Only IResource parents yield a path. Any other parent gets an empty array, and no count
		// update is sent.
		TreePath[] path = getParents(parent);

		// -1 never matches a real count, so the child count of the first path is always pushed to
		// the viewer. The path drops its first segment, the workspace root, because the viewer's
		// paths start below its input.
		if(path.length > 0)
		{
			// For example, the path [root, P, F] becomes [P, F].
			Object[] segments = new Object[path[0].getSegmentCount() - 1];
			for(int i = 0;i < segments.length;i++)
				segments[i] = path[0].getSegment(i + 1);
			updateChildCount(new TreePath(segments),-1);
		}
	} // addToModel

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object resolveParent(Object child)
	{
		// The workspace root has no parent. Storages that are not resources are placed under the
		// active project.
		if(child instanceof IWorkspaceRoot)
			return (null);

		if(child instanceof IResource)
			return (((IResource)child).getParent());

		if(child instanceof IStorage)
			return mActiveProject;
		
		return (null);
	}

	/**
     * {@inheritDoc}
     */
    @Override
	public void dispose()
	{
	    super.dispose();
	    
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(mResourceChangeListener);	
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public TreePath[] getParents(Object element)
    {
        // Walks up through parents and prepends each one, so a file x in folder F of project P
        // gives the single path [root, P, F, x]. The walk stops at the workspace root or at a null
        // parent. Non-resources get no paths.
        if(element instanceof IResource)
        {
            ArrayList<IResource> result = new ArrayList<>();
            IResource parent = (IResource)element;
            
            while(parent != null)
            {
                result.add(0, parent);

                if(parent instanceof IWorkspaceRoot)
                    break;
                
                parent = (IResource)parent.getParent();
            }
            
            return new TreePath[]{new TreePath(result.toArray(new IResource[result.size()]))};
        }
        else
            return(new TreePath[0]);
    }

    @Override
    public void updateChildCount(TreePath treePath, int currentChildCount)
    {
        // Skips all work once the tree widget is disposed, since resource events can still arrive
        // after that.
        if(((TreeViewer)getTreeViewer()).getTree().isDisposed())
            return;
        
        Object[] children = getChildren(treePath);

        // The viewer is updated only when the count differs, so callers pass -1 to force an
        // update.
        if(children != null && children.length != currentChildCount)
        {
            ((TreeViewer)getTreeViewer()).setChildCount(treePath, children.length);
        }
    }

    private Object[] getChildren(TreePath treePath)
    {
        Object[] children = null;

        // An empty path is the viewer's input level, which maps to the children of the workspace
        // root.
        if(treePath.getSegmentCount() == 0)
        {
            children = getChildren(ResourcesPlugin.getWorkspace().getRoot());
        }
        else
        {
            Object parent = treePath.getLastSegment();
            
            children = getChildren(parent);
        }
        
        return children;
    }

    @Override
    public void updateElement(TreePath parentPath, int index)
    {
        Object[] children = getChildren(parentPath);
        
        // Out-of-range indexes are ignored. After the element is replaced, its own child count is
        // pushed so its expand state is correct.
        if(index > -1 && index < children.length)
        {
            Object element = children[index];
            
            ((TreeViewer)getTreeViewer()).replace(parentPath, index, element);
            updateChildCount(parentPath.createChildPath(element), -1);
        }
    }

    @Override
    public void updateHasChildren(TreePath path)
    {
        Object[] children = getChildren(path);
        
        ((TreeViewer)getTreeViewer()).setHasChildren(path, children == null ? false : children.length > 0);
    }

    /**
     * Returns whether the filter changed, and rebuilds the tree in that case.
     */
    public boolean setActiveFilter(IProject project, IStorage[] references)
    {
        boolean modified = false;
        
        // A null project on either side counts as a change, even when both are null.
        if(mActiveProject == null || project == null || !mActiveProject.equals(project))
        {
            mActiveProject = project;
            modified = true;
        }
        
        // Each new reference that is found in the previous set is removed from it. An entry that
        // is new, or the first set ever given, marks the filter changed. Afterwards, leftovers in
        // the old set mean references were dropped. For example, old {a, b} and new [a] leave {b},
        // so the filter changed. Old {a, b} and new [b, a] leave nothing, so it did not change.
        if(references != null)
        {
            Set<IStorage> previousRefs = mActiveReferences;

            mActiveReferences = new HashSet<>();
            modified = modified || previousRefs == null;    
            
            for(int i = 0;i < references.length;i++)
            {
                boolean added = mActiveReferences.add(references[i]);    
                
                if(added && !modified && (previousRefs == null || !previousRefs.contains(references[i])))
                {
                    modified = true;
                }
                else
                {
                    if(previousRefs != null)
                        previousRefs.remove(references[i]);
                }
            }
            
            if(!modified)
                modified = previousRefs != null && previousRefs.size() > 0;
        }
        else if(mActiveReferences != null)
        {
            // Passing null references clears the reference filter.
            mActiveReferences = null;
            modified = true;
        }
        
        if(modified)
        {
            fullUpdate();
        }
        
        return(modified);
    }
    
    /**
     * Stores the settings without rebuilding; they apply at the next fullUpdate or at a setter
     * that triggers one.
     */
    public void initialize(boolean linkWithSelection, boolean initialShowExistingMetadataOnly, ResourceType resourcetype)
    {
        mLinkWithSelection = linkWithSelection;
        mShowExistingMetadataOnly = initialShowExistingMetadataOnly;
        mResourceType = resourcetype;
    }

    public void setLinkWithSelection(boolean value)
    {
        mLinkWithSelection = value;
        // Rebuilds even when the value is unchanged.
        fullUpdate();
    }
    
    public void setResourceType(ResourceType value)
    {
        // Rebuilds only when the new type is a different reference from the current one.
        if (mResourceType != value)
        {
            mResourceType = value;
            fullUpdate();
        }
    }
    
    public boolean isLinkWithSelection()
    {
        return(mLinkWithSelection);
    }
    
    public ResourceType getResourceType()
    {
        return mResourceType;
    }
    
    public boolean isShowExistingMetadataOnly()
    {
        return(mShowExistingMetadataOnly);
    }
    
    public void setShowExistingMetadataOnly(boolean value)
    {
        mShowExistingMetadataOnly = value;
        // Rebuilds even when the value is unchanged.
        fullUpdate();
    }
}
