/*
 * Stand-in for EGit's org.eclipse.egit.core.op.ListRemoteOperation: EGit (org.eclipse.egit.core)
 * is not served by any registry. Only the members that the workbench's clone dialog calls; it lists
 * with JGit, which is served.
 */
package org.eclipse.egit.core.op;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;

/**
 * Lists the branches of a remote repository.
 */
public class ListRemoteOperation
{
  private final URIish mUri;
  private final int mTimeout;
  private CredentialsProvider mCredentialsProvider;
  private Collection<Ref> mRemoteRefs = Collections.emptyList();

  /**
   * @param timeout seconds for the remote connection, 0 for none
   */
  public ListRemoteOperation(URIish uri, int timeout)
  {
    mUri = uri;
    mTimeout = timeout;
  }

  public void setCredentialsProvider(CredentialsProvider credentialsProvider)
  {
    mCredentialsProvider = credentialsProvider;
  }

  /**
   * Reads the remote's branches. A failure of Git (e.g. a transport or authentication error) comes
   * as the cause of an InvocationTargetException.
   */
  public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
  {
    if (monitor != null)
    {
      monitor.beginTask("Listing " + mUri, IProgressMonitor.UNKNOWN); //$NON-NLS-1$
    }
    try
    {
      mRemoteRefs = Git.lsRemoteRepository()
          .setRemote(mUri.toString())
          .setHeads(true)
          .setTimeout(mTimeout)
          .setCredentialsProvider(mCredentialsProvider)
          .call();
    }
    catch (GitAPIException e)
    {
      throw new InvocationTargetException(e);
    }
    finally
    {
      if (monitor != null)
      {
        monitor.done();
      }
    }
    if (monitor != null && monitor.isCanceled())
    {
      throw new InterruptedException();
    }
  }

  /**
   * The remote's branches read by the last run.
   */
  public Collection<Ref> getRemoteRefs()
  {
    return mRemoteRefs;
  }
}
