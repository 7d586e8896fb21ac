/*
 * Stand-in for EGit's org.eclipse.egit.core.op.CloneOperation: EGit (org.eclipse.egit.core) is not
 * served by any registry. Only the members that the workbench's clone dialog calls; it clones with
 * JGit, which is served.
 */
package org.eclipse.egit.core.op;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;

/**
 * Clones a remote repository into a working directory: all branches, or the selected ones, and
 * checks out the given branch.
 */
public class CloneOperation
{
  private final URIish mUri;
  private final boolean mAllSelected;
  private final Collection<Ref> mSelectedBranches;
  private final File mWorkdir;
  private final String mRefName;
  private final String mRemoteName;
  private final int mTimeout;
  private CredentialsProvider mCredentialsProvider;

  /**
   * @param refName the branch to check out (full or short name), or null for the remote's HEAD
   * @param timeout seconds for the remote connection, 0 for none
   */
  public CloneOperation(URIish uri, boolean allSelected, Collection<Ref> selectedBranches, File workdir,
      String refName, String remoteName, int timeout)
  {
    mUri = uri;
    mAllSelected = allSelected;
    mSelectedBranches = selectedBranches;
    mWorkdir = workdir;
    mRefName = refName;
    mRemoteName = remoteName;
    mTimeout = timeout;
  }

  public void setCredentialsProvider(CredentialsProvider credentialsProvider)
  {
    mCredentialsProvider = credentialsProvider;
  }

  /**
   * Runs the clone. A failure of Git (e.g. a transport or authentication error) comes as the cause
   * of an InvocationTargetException; a cancelled monitor ends it with an InterruptedException.
   */
  public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
  {
    CloneCommand command = Git.cloneRepository()
        .setURI(mUri.toString())
        .setDirectory(mWorkdir)
        .setRemote(mRemoteName)
        .setTimeout(mTimeout)
        .setCredentialsProvider(mCredentialsProvider)
        .setProgressMonitor(new EclipseGitProgressMonitor(monitor));
    if (mAllSelected)
    {
      command.setCloneAllBranches(true);
    }
    else
    {
      List<String> branchNames = new ArrayList<String>();
      for (Ref ref : mSelectedBranches)
      {
        branchNames.add(ref.getName());
      }
      command.setBranchesToClone(branchNames);
    }
    if (mRefName != null)
    {
      command.setBranch(mRefName);
    }
    try (Git git = command.call())
    {
      // the clone is done; the repository is closed again
    }
    catch (GitAPIException e)
    {
      throw new InvocationTargetException(e);
    }
    if (monitor != null && monitor.isCanceled())
    {
      throw new InterruptedException();
    }
  }
}
