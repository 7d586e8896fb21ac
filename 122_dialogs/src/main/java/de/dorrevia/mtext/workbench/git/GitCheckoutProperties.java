package de.dorrevia.mtext.workbench.git;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;

/**
 * What the clone and checkout dialog clones: the remote repository's URL and credentials, the
 * remote branches to clone (none chosen means all), the branch to check out, the directory to clone
 * into and whether that directory held only workspace metadata.
 */
public class GitCheckoutProperties
{
  private String mURL;
  private String mUser;
  private String mPassword;
  private String mRemoteName = Constants.DEFAULT_REMOTE_NAME;
  private List<Ref> mBranchesToClone = new ArrayList<Ref>();
  private String mBranchToCheckout;
  private Path mCloneToWorkdir;
  private boolean mDirContainsMetadata;

  public String getURL()
  {
    return mURL;
  }

  public void setURL(String url)
  {
    mURL = url;
  }

  public String getUser()
  {
    return mUser;
  }

  public void setUser(String user)
  {
    mUser = user;
  }

  public String getPassword()
  {
    return mPassword;
  }

  public void setPassword(String password)
  {
    mPassword = password;
  }

  /**
   * The name under which the clone knows the remote repository, "origin".
   */
  public String getRemoteName()
  {
    return mRemoteName;
  }

  /**
   * The remote branches to clone; the dialog adds to this list.
   */
  public List<Ref> getBranchesToClone()
  {
    return mBranchesToClone;
  }

  public void setBranchesToClone(List<Ref> branchesToClone)
  {
    mBranchesToClone = branchesToClone;
  }

  /**
   * The short name of the branch to check out, or null.
   */
  public String getBranchToCheckout()
  {
    return mBranchToCheckout;
  }

  public void setBranchToCheckout(String branchToCheckout)
  {
    mBranchToCheckout = branchToCheckout;
  }

  public Path getCloneToWorkdir()
  {
    return mCloneToWorkdir;
  }

  public void setCloneToWorkdir(Path cloneToWorkdir)
  {
    mCloneToWorkdir = cloneToWorkdir;
  }

  public boolean isDirContainsMetadata()
  {
    return mDirContainsMetadata;
  }

  public void setDirContainsMetadata(boolean dirContainsMetadata)
  {
    mDirContainsMetadata = dirContainsMetadata;
  }
}
