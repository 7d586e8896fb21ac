/*
 * Stand-in for the Subclipse Subversion plug-in (org.tigris.subversion), which no registry serves:
 * only the members that 137_subversion calls. It has no Subversion client: a repository location
 * keeps its properties, and validating it or checking out from it fails with an SVNException that
 * says so, which the wizard shows as its error.
 */
package org.tigris.subversion.subclipse.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;
import org.tigris.subversion.subclipse.core.ISVNRemoteFolder;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/** Checks remote folders out as workspace projects. */
public class CheckoutAsProjectAction
{
  private final ISVNRemoteFolder[] mRemoteFolders;
  private SVNRevision mRevision = SVNRevision.HEAD;
  private int mDepth;
  private boolean mIgnoreExternals;
  private boolean mForce;

  public CheckoutAsProjectAction(ISVNRemoteFolder[] remoteFolders, String projectName, Shell shell)
  {
    mRemoteFolders = remoteFolders;
  }

  public void setSvnRevision(SVNRevision revision)
  {
    mRevision = revision;
  }

  public void setDepth(int depth)
  {
    mDepth = depth;
  }

  public void setIgnoreExternals(boolean ignoreExternals)
  {
    mIgnoreExternals = ignoreExternals;
  }

  public void setForce(boolean force)
  {
    mForce = force;
  }

  public void execute(IAction action) throws SVNException
  {
    if (mRemoteFolders == null || mRemoteFolders.length == 0)
    {
      throw new SVNException("No folder is selected for the checkout.");
    }
    throw new SVNException("No Subversion client is installed in this workbench: "
        + mRemoteFolders[0].getRepository().getLocation() + " (" + mRevision + ")");
  }
}
