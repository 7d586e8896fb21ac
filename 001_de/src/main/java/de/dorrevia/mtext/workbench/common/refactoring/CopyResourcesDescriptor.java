/*
 * Holds the workspace paths of the resources to copy and of the target container, and turns them
 * into a runnable refactoring. The setters take either the resources and the container, which are
 * stored as their full paths, or the paths themselves. createRefactoring resolves those paths
 * against the workspace root only when it is called, so a resource that has gone by then is
 * reported there.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Refactoring descriptor of the copy of workspace resources into a container. It is contributed
 * under {@link #ID} (see CopyContribution) and creates a {@link CopyResourcesRefactoring} that runs
 * the {@link CopyResourcesProcessor} and its participants.
 */
public final class CopyResourcesDescriptor extends RefactoringDescriptor {

    public static final String ID = "de.dorrevia.mtext.workbench.common.refactoring.copy.resources"; //$NON-NLS-1$

    private IPath[] mResourcePaths;

    private IPath mDestinationPath;

    public CopyResourcesDescriptor() {
        // The project is null and the description is a fixed message; the flags mark the change as
        // structural and as touching several resources.
        super(ID, null, Messages.getString("CopyResourcesDescriptor.UNKNOWN_DESCRIPTION"), null, //$NON-NLS-1$
                RefactoringDescriptor.STRUCTURAL_CHANGE | RefactoringDescriptor.MULTI_CHANGE);
    }

    public void setDestination(IContainer destination) {
        mDestinationPath = destination.getFullPath();
    }

    public void setDestinationPath(IPath destinationPath) {
        mDestinationPath = destinationPath;
    }

    public IPath getDestinationPath() {
        return mDestinationPath;
    }

    public void setResourcesToCopy(IResource[] resources) {
        // Each resource is reduced to its full path at call time, and the result array has the
        // same length and order as the input.
        IPath[] paths = new IPath[resources.length];
        for (int i = 0; i < resources.length; i++) {
            paths[i] = resources[i].getFullPath();
        }
        mResourcePaths = paths;
    }

    public void setResourcePathsToCopy(IPath[] resourcePaths) {
        mResourcePaths = resourcePaths;
    }

    public IPath[] getResourcePathsToCopy() {
        return mResourcePaths;
    }

    /**
     * Creates the refactoring; a resource or destination that does not exist gives a fatal error
     * in the status and null.
     */
    @Override
    public Refactoring createRefactoring(RefactoringStatus status) throws CoreException {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // findMember gives null for a path with no resource, so a missing destination path and an
        // unknown one both reach the fatal error below. A file is rejected by the IContainer
        // check.
        IResource destination = mDestinationPath == null ? null : root.findMember(mDestinationPath);
        if (!(destination instanceof IContainer) || !destination.exists()) {
            status.addFatalError(Messages.format("CopyResourcesDescriptor.DESTINATION_MISSING", //$NON-NLS-1$
                    String.valueOf(mDestinationPath)));
            return null;
        }
        // With no paths set the array is empty, so a processor with no resources is created.
        IResource[] resources = new IResource[mResourcePaths == null ? 0 : mResourcePaths.length];
        for (int i = 0; i < resources.length; i++) {
            // Paths are resolved in order, and the first one that does not resolve ends the method
            // with a fatal error; the remaining paths are not checked.
            resources[i] = root.findMember(mResourcePaths[i]);
            if (resources[i] == null || !resources[i].exists()) {
                status.addFatalError(Messages.format("CopyResourcesDescriptor.RESOURCE_MISSING", //$NON-NLS-1$
                        String.valueOf(mResourcePaths[i])));
                return null;
            }
        }
        CopyResourcesProcessor processor = new CopyResourcesProcessor(resources);
        // The cast holds because the check above accepts only containers.
        processor.setDestination((IContainer) destination);
        return new CopyResourcesRefactoring(processor);
    }
}
