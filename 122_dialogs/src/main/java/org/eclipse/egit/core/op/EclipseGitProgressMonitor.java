/*
 * Part of the stand-in for EGit's clone operation (see CloneOperation): reports JGit's progress to
 * an Eclipse progress monitor.
 */
package org.eclipse.egit.core.op;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;

class EclipseGitProgressMonitor implements ProgressMonitor
{
  private final IProgressMonitor mMonitor;

  EclipseGitProgressMonitor(IProgressMonitor monitor)
  {
    mMonitor = monitor != null ? monitor : new NullProgressMonitor();
  }

  @Override
  public void start(int totalTasks)
  {
    mMonitor.beginTask("", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
  }

  @Override
  public void beginTask(String title, int totalWork)
  {
    mMonitor.subTask(title);
  }

  @Override
  public void update(int completed)
  {
    mMonitor.worked(completed);
  }

  @Override
  public void endTask()
  {
    // the next task's title replaces this one
  }

  @Override
  public boolean isCancelled()
  {
    return mMonitor.isCanceled();
  }

  @Override
  public void showDuration(boolean enabled)
  {
    // Eclipse's monitor shows no durations
  }
}
