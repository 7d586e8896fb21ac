/*
 * Supplies source containers for launches. Every configuration gets a single
 * WorkspaceSourceContainer, so lookup searches the whole workspace.
 */
package de.dorrevia.mtext.workbench.debug.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.debug.core.sourcelookup.containers.WorkspaceSourceContainer;

public class MTextSourcePathComputerDelegate implements ISourcePathComputerDelegate
{
    public ISourceContainer[] computeSourceContainers(ILaunchConfiguration configuration, IProgressMonitor monitor) throws CoreException
    {
        // Neither the configuration nor the monitor is read, and a new array is built on each
        // call.
        return new ISourceContainer[] { new WorkspaceSourceContainer() };
    }
}
