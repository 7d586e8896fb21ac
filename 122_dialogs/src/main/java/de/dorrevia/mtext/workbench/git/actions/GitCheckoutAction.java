package de.dorrevia.mtext.workbench.git.actions;

import de.dorrevia.mtext.workbench.common.handlers.ICheckoutAction;
import de.dorrevia.mtext.workbench.git.GitCheckoutProperties;
import de.dorrevia.mtext.workbench.git.dialogs.CloneAndCheckoutDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The checkout of type GIT of the welcome page: opens the clone and checkout dialog on the
 * checkout configuration's url, user, password, the branches to clone ("branches", separated by
 * commas), the branch to check out ("checkoutBranch") and the directory to clone into ("workdir").
 */
public class GitCheckoutAction implements ICheckoutAction
{
  private final GitCheckoutProperties mProperties = new GitCheckoutProperties();
  private final List<String> mBranchesToClone = new ArrayList<String>();

  public void run()
  {
    // The dialog opens itself; it must be created on the UI thread, as the intro runs its actions.
    new CloneAndCheckoutDialog(mProperties, mBranchesToClone);
  }

  public void setProperties(Properties checkoutProperties)
  {
    mProperties.setURL(checkoutProperties.getProperty("url"));
    // The dialog's credentials provider takes no null user or password.
    mProperties.setUser(checkoutProperties.getProperty("user", ""));
    mProperties.setPassword(checkoutProperties.getProperty("password", ""));
    mProperties.setBranchToCheckout(checkoutProperties.getProperty("checkoutBranch", null));
    String workdir = checkoutProperties.getProperty("workdir", null);
    if (workdir != null)
    {
      mProperties.setCloneToWorkdir(Paths.get(workdir));
    }
    for (String branch : checkoutProperties.getProperty("branches", "").split(","))
    {
      if (!branch.isBlank())
      {
        mBranchesToClone.add(branch.trim());
      }
    }
  }
}
