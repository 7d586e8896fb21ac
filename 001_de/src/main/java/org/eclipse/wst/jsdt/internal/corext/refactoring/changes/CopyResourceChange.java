/*
 * Stand-in for the resource copy change of JSDT's refactoring support (org.eclipse.wst.jsdt.ui,
 * which no registry serves): copies a resource into a container.
 */
package org.eclipse.wst.jsdt.internal.corext.refactoring.changes;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.resource.DeleteResourceChange;
import org.eclipse.ltk.core.refactoring.resource.ResourceChange;

public class CopyResourceChange extends ResourceChange
{
    private final IResource fSource;
    private final IContainer fTarget;

    public CopyResourceChange(IResource source, IContainer target)
    {
        fSource = source;
        fTarget = target;
    }

    @Override
    protected IResource getModifiedResource()
    {
        return fSource;
    }

    @Override
    public String getName()
    {
        return "Copy " + fSource.getFullPath() + " to " + fTarget.getFullPath(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public Change perform(IProgressMonitor pm) throws CoreException
    {
        IResource copy = fTarget.findMember(fSource.getName());
        fSource.copy(fTarget.getFullPath().append(fSource.getName()), IResource.KEEP_HISTORY | IResource.SHALLOW, pm);
        // Undone by deleting the copy, unless a resource of that name was there before.
        return copy != null ? null : new DeleteResourceChange(fTarget.getFullPath().append(fSource.getName()), true);
    }
}
