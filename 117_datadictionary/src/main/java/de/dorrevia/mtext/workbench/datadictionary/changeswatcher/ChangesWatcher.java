/*
 * Turns workspace activity into batches of file notifications for the registered
 * ResourceChangeListener objects. Two paths feed the same listeners. resourceChanged handles
 * Eclipse resource deltas and reports indexed files as added, removed or changed. run walks every
 * open project under a progress monitor and reports indexed files as affected, for a full reindex.
 * Each batch is framed by startCollectingChanges and finishCollectingChanges, and finish is sent
 * from a finally block so listeners see the end of a batch even if the walk fails.
 */
package de.dorrevia.mtext.workbench.datadictionary.changeswatcher;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler.ChangeType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.Messages;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ChangesWatcher implements IResourceChangeListener, IRunnableWithProgress
{
    /**
     * Plugin singleton, read once at construction; it decides which files are indexed and which
     * are variable definitions.
     */
    private final DataDictionary mPlugin = DataDictionary.getDefault();

    private final ArrayList<ResourceChangeListener> mListeners = new ArrayList<>();
    
    /**
     * Closed projects are skipped because their members cannot be listed; the result keeps the
     * order given by the workspace root.
     */
    private ArrayList<IProject> getOpenProjects()
    {
        ArrayList<IProject> openProjects = new ArrayList<IProject>();
        IProject[] projects = null;
        projects =  ResourcesPlugin.getWorkspace().getRoot().getProjects();

        for (IProject project : projects)
        {
            if (project.isOpen())
            {
                openProjects.add(project);
            }
        }
        
        return openProjects;
    }

    /**
     * Second-pass visitor: it reports indexed files that are not variable definitions as
     * AFFECTION, so the variable definitions already reported by the first pass are not sent
     * again.
     */
    private class ListMTextSourceAction implements ProjectFileVisitor
    {
        @Override
        public void accept(IProject project, IFile file)
        {
            if (!mPlugin.isIndexedResourceType(file))
                return;

            if (mPlugin.isVariableDefinition(file))
                return;
            
            fireResourceChanged(new ChangedResourceInformation(project, file, ChangeType.AFFECTION));
        }
        
        @Override
        public void terminate(IProject project)
        {
        }
    }

    /**
     * First-pass visitor: it reports variable definitions as AFFECTION without checking
     * isIndexedResourceType; run uses it only when VARIABLE is among the indexed types.
     */
    private class ListNewVariablesAction implements ProjectFileVisitor
    {
        @Override
        public void accept(IProject project, IFile file)
        {
            if (mPlugin.isVariableDefinition(file))
            {
                fireResourceChanged(new ChangedResourceInformation(project, file, ChangeType.AFFECTION));
            }
        }
        
        @Override
        public void terminate(IProject project)
        {
        }
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        ArrayList<IProject> projects = getOpenProjects();
        // Total work is two units per open project, one for each pass; three open projects give 6
        // units.
        monitor.beginTask(Messages.getString("ChangesWatcher.PROGRESS_REINDEX"), projects.size() * 2);
        fireStartCollectingChanges();
        try
        {
            if (DataDictionary.INDEXED_RESOURCE_TYPES.contains(WorkbenchResourceType.VARIABLE))
            {
                monitor.subTask(Messages.getString("ChangesWatcher.PROGRESS_SEARCH"));
                
                // Before iterating actual MType definitions check if there are new variable definitions which must be found first to later on resolve
                // them in the source code.
                for (IProject project : projects)
                {
                    iterate(project, new ListNewVariablesAction()); 
                    monitor.worked(1);
                }
            }
            
            monitor.subTask(Messages.getString("ChangesWatcher.PROGRESS_REINDEX_SOURCE"));
    
            for (IProject project : projects)
            {
                iterate(project, new ListMTextSourceAction());
                monitor.worked(1);
            }
        }
        finally
        {
            fireFinishCollectingChanges();
        }
    }

    /**
     * Walks one project; a failure to list its top-level members is logged, and terminate is still
     * called, so the visitor sees the end of every project.
     */
    private void iterate(IProject project, ProjectFileVisitor walker)
    {
        try
        {
            iterate(project, project.members(), walker);
        }
        catch (CoreException e)
        {
            DataDictionary.logError(getClass().getSimpleName(), "Error iterating project members.", e);
        }
        
        walker.terminate(project);
    }

    /**
     * Depth-first walk: files go to the visitor, and containers are listed and walked recursively.
     * A container whose members cannot be read is logged and skipped, while its siblings are still
     * visited. Resources that are neither files nor containers are ignored.
     */
    private void iterate(IProject project, IResource[] members, ProjectFileVisitor walker)
    {
        for (int i = 0; i < members.length; i++)
        {
            if (members[i] instanceof IFile)
            {
                walker.accept(project, (IFile)members[i]);
            }
            else if (members[i] instanceof IContainer)
            {
                try
                {
                    iterate(project, ((IContainer)members[i]).members(), walker);
                }
                catch (CoreException e)
                {
                    DataDictionary.logError(getClass().getSimpleName(), "Error iterating container members.", e);
                }
            }
        }
    }

    /**
     * Listeners are notified in the order they were added; a listener added twice receives each
     * event twice, and one remove call drops only one of its entries.
     */
    public void addResourceChangeListener(ResourceChangeListener listener)
    {
        mListeners.add(listener);
    }

    public void removeResourceChangeListener(ResourceChangeListener listener)
    {
        mListeners.remove(listener);
    }

    private void fireResourceChanged(ChangedResourceInformation res)
    {
        for (ResourceChangeListener l : mListeners)
        {
            l.addChangedResource(res);
        }
    }

    private void fireResourceRemoved(ChangedResourceInformation res)
    {
        for (ResourceChangeListener l : mListeners)
        {
            l.addRemovedResource(res);
        }
    }

    private void fireStartCollectingChanges()
    {
        for (ResourceChangeListener l : mListeners)
        {
            l.startCollectingChanges();
        }
    }

    private void fireFinishCollectingChanges()
    {
        for (ResourceChangeListener l : mListeners)
        {
            l.finishCollectingChanges();
        }
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event)
    {
        // An event without a delta produces no batch at all, not even start and finish.
        IResourceDelta delta = event.getDelta();
        if (delta == null)
            return;

        try
        {
            fireStartCollectingChanges();
            
            delta.accept(new IResourceDeltaVisitor()
            {
                @Override
                public boolean visit(IResourceDelta resourceDelta) throws CoreException
                {
                    IResource resource = resourceDelta.getResource();
                    int flags = resourceDelta.getFlags();
                    int kind = resourceDelta.getKind();
                    // Only deltas that WorkspaceResourceUtils counts as content changes are
                    // handled here; any other delta returns true so the walk goes on into its
                    // children.
                    if (WorkspaceResourceUtils.isResourceContentChange(kind, flags))
                    {
                        if (resource instanceof IFile)
                        {
                            if (mPlugin.isIndexedResourceType((IFile)resource))
                            {
                                // The delta kind picks the call: ADDED and CHANGED go to
                                // addChangedResource, REMOVED goes to addRemovedResource, and
                                // other kinds send nothing.
                                switch (kind)
                                {
                                    case IResourceDelta.ADDED:
                                        fireResourceChanged(new ChangedResourceInformation(resource.getProject(), (IFile)resource, ChangeType.ADDED));
                                        break;
                                    case IResourceDelta.REMOVED:
                                        fireResourceRemoved(new ChangedResourceInformation(resource.getProject(), (IFile)resource, ChangeType.REMOVED));
                                        break;
                                    case IResourceDelta.CHANGED:
                                        fireResourceChanged(new ChangedResourceInformation(resource.getProject(), (IFile)resource, ChangeType.CHANGED));
                                        break;
                                }
                                // False ends the walk at a handled file, which has no children;
                                // files that are not indexed, and all folders, fall through to
                                // true.
                                return false;
                            }
                        }
                    }
                    return true;
                }
            });
        }
        catch (CoreException e)
        {
        }
        finally
        {
            // Finish is sent even when the delta walk throws, matching the start sent above.
            fireFinishCollectingChanges();
        }
    }
}
