package de.dorrevia.mtext.workbench.common.nature;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.Map;

import org.eclipse.core.internal.events.ResourceDeltaFactory;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.internal.utils.Policy;
import org.eclipse.core.internal.watson.ElementTree;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Base builder that turns every build kind into one resource delta, sizes the progress by the
 * number of delta nodes and then passes both to compile.
 */
public abstract class AbstractProjectBuilder extends IncrementalProjectBuilder
{
  /**
   * Job family whose jobs are awaited before a build is performed, if solving
   * deprecated resource markers is enabled.
   */
  public static final Object PREPARE_MTEXT_BUILD_FAMILY = new Object();

  @Override
  protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
      throws CoreException
  {
    // When the option is on, the build waits for all jobs in PREPARE_MTEXT_BUILD_FAMILY. If that
    // wait is cancelled or interrupted, the exception is swallowed and the build goes ahead
    // anyway.
    boolean solveDeprecatedResourcesMarker = CommonPlugin.getInstance()
        .isSolveDeprecatedResourcesMarker();
    if (solveDeprecatedResourcesMarker)
    {
      try
      {
        Job.getJobManager().join(PREPARE_MTEXT_BUILD_FAMILY,
            new NullProgressMonitor());
      }
      catch (OperationCanceledException | InterruptedException e)
      {
      }
    }

    IResourceDelta delta = null;
    if (kind != FULL_BUILD)
    {
      delta = getDelta(getProject());
    }
    if (delta == null)
    {
      // a full build treats the whole project tree as added
      Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
      // A full build compares an empty tree with the project subtree, so every resource in the
      // project appears in the delta as added.
      ElementTree fullTree = workspace.getElementTree().getSubtree(
          getProject().getFullPath());
      ElementTree emptyTree = new ElementTree();
      delta = ResourceDeltaFactory.computeDelta(workspace, emptyTree,
          fullTree, Path.ROOT, -1);
    }

    // Each delta node is one tick of work. For example, a delta with the project, one folder and
    // two files gives 4 ticks.
    DeltaSizeCounter counter = new DeltaSizeCounter();
    delta.accept(counter);
    monitor.subTask(Messages.format("MTextProjectBuilder.BUILDING_PROJECT",
        getProject().getName()));
    IProgressMonitor subMonitor = Policy.subMonitorFor(monitor, counter
        .getCount());
    try
    {
      return compile(delta, subMonitor);
    }
    finally
    {
      // Runs even when compile throws, so the parent monitor's share of work is always used up.
      subMonitor.done();
    }
  }

  /**
   * This is the actual build method which needs to be implemented in all
   * builders.
   *
   * @param delta The resources which have changed since the last build.
   * @param monitor a monitor to report the progress.
   * @return the projects returned as result of the build.
   * @throws CoreException if the build fails.
   */
  protected abstract IProject[] compile(IResourceDelta delta,
      IProgressMonitor monitor) throws CoreException;

  /**
   * Counts every node, including the root, and returns true so the visit goes down into all
   * children.
   */
  private static class DeltaSizeCounter implements IResourceDeltaVisitor
  {
    private int mCount;

    @Override
    public boolean visit(IResourceDelta delta) throws CoreException
    {
      this.mCount++;
      return true;
    }

    public int getCount()
    {
      return this.mCount;
    }
  }
}
