/*
 * A one-page wizard that checks out remote Subversion folders as workbench projects. A caller
 * first supplies a location through setLocationFromProperties. That method builds a repository
 * location and validates the connection under a cancelable progress dialog. On success it stores
 * the location and passes it to the selection page created in addPages. Finish runs a checkout of
 * the folders last given to setRemoteFolders and reports failures in an error dialog.
 */
package de.dorrevia.mtext.workbench.subversion.wizards;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.tigris.subversion.subclipse.core.ISVNRemoteFolder;
import org.tigris.subversion.subclipse.core.ISVNRepositoryLocation;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.repo.SVNRepositoryLocation;
import org.tigris.subversion.subclipse.ui.Policy;
import org.tigris.subversion.subclipse.ui.SVNUIPlugin;
import org.tigris.subversion.subclipse.ui.actions.CheckoutAsProjectAction;
import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * A wizard for checking out a module from an existing Subversion repository.
 */
public class SubversionMTextWizard extends Wizard
{
  /**
   * Created in addPages, so it is null until the dialog has added the pages; setLocation depends
   * on it.
   */
  private CheckoutWizardSelectionPage mSelectionPage;
  private ISVNRepositoryLocation mRepositoryLocation;

  private ISVNRemoteFolder[] mRemoteFolders = null;

  /**
   * Create the wizard
   */
  public SubversionMTextWizard()
  {
    setWindowTitle(Policy.bind("CheckoutWizard.title"));
  }

  /**
   * Add the wizard pages
   */
  public void addPages()
  {
    setNeedsProgressMonitor(true);
    this.mSelectionPage = new CheckoutWizardSelectionPage("selectionPage", Policy
        .bind("CheckoutWizardSelectionPage.heading"), SVNUIPlugin.getPlugin()
        .getImageDescriptor("wizban/newconnect_wizban.gif"));
    addPage(this.mSelectionPage);
  }

  /**
   * Performs the checkout in response to the user having pressed the
   * Finish button. The wizard is always closed afterwards.
   */
  public boolean performFinish()
  {
    // The checkout's own result is not used here; its errors are already shown inside
    // checkoutUsingWizard.
    checkoutUsingWizard();
    return true;
  }

  /**
   * Return <code>true</code> if the wizard is able to finish and
   * <code>false</code> otherwise.
   */
  public boolean canFinish()
  {
    // While the selection page is showing, finishing depends only on that page being complete; on
    // other pages the default Wizard rule applies, which needs every page complete.
    IWizardPage page = getContainer().getCurrentPage();
    if (page == this.mSelectionPage)
    {
      return mSelectionPage.isPageComplete();
    }
    return super.canFinish();
  }

  public IWizardPage getNextPage(IWizardPage page)
  {
    IWizardPage next = super.getNextPage(page);
    return next;
  }

  /**
   * Returns the location.
   * 
   * @return ISVNRepositoryLocation
   */
  public ISVNRepositoryLocation getRepositoryLocation()
  {
    return mRepositoryLocation;
  }
  
  private void setLocation(ISVNRepositoryLocation repositoryLocation)
  {
    mRepositoryLocation = repositoryLocation;
    mSelectionPage.setLocation(repositoryLocation);
  }
  
  public boolean setLocationFromProperties(String url, String user, String password, String rootUrl)
  {
    Properties properties = new Properties();
    properties.setProperty("url", url);
    // Optional keys are added only when non-null, because Properties, being a Hashtable, rejects
    // null values.
    if (user != null)
    {
      properties.setProperty("user", user);
    }
    if (password != null)
    {
      properties.setProperty("password", password);
    }
    if (rootUrl != null)
    {
      properties.setProperty("rootUrl", rootUrl);
    }
    SVNRepositoryLocation location;
    try
    {
      location = SVNRepositoryLocation.fromProperties(properties);
    }
    catch (SVNException e)
    {
      // The checked SVNException is rethrown unchecked, so this method declares no exceptions and
      // only a validation failure shows up in the return value.
      throw new RuntimeException(e);
    }
    if (!validateConnection(location))
    {
      // A location that fails validation is neither stored nor passed to the page.
      return false;
    }
    setLocation(location);
    return true;
  }


  private boolean checkoutUsingWizard()
  {
    String projectName = null;

    CheckoutAsProjectAction checkoutAction = new CheckoutAsProjectAction(
        mRemoteFolders, projectName, getShell());
    // Checks out the latest revision, including externals, with force set.
    checkoutAction.setSvnRevision(SVNRevision.HEAD);
    // infinite depth
    checkoutAction.setDepth(5);
    checkoutAction.setIgnoreExternals(false);
    checkoutAction.setForce(true);
    try
    {
      // Any exception from the checkout, checked or not, is shown with its message and turns into
      // a false result.
      checkoutAction.execute(null);
    }
    catch (Exception e)
    {
      MessageDialog.openError(getShell(), Policy
          .bind("CheckoutAsAction.title"), e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Answer the remote project that the user selected/entered.
   * 
   * @return {@link ISVNRemoteFolder}
   */
  public ISVNRemoteFolder[] getRemoteFolders()
  {
    return mRemoteFolders;
  }

  /**
   * Set the remote folder for the checkout.
   * 
   * @param remoteFolders
   */
  public void setRemoteFolders(ISVNRemoteFolder[] remoteFolders)
  {
    mRemoteFolders = remoteFolders;
  }
  
  private boolean validateConnection(final ISVNRepositoryLocation repositoryLocation)
  {
      boolean result = true;
      // The check runs inside a runnable so the progress dialog can display and cancel it. The
      // SVNException is wrapped because run may only throw InvocationTargetException or
      // InterruptedException.
      IRunnableWithProgress runnable = new IRunnableWithProgress() {
          public void run(IProgressMonitor monitor)
                  throws InvocationTargetException {
              try
              {
                repositoryLocation.validateConnection(monitor);
              }
              catch (SVNException e)
              {
                throw new InvocationTargetException(e);
              }
          }
      };
      Shell shell = getShell();
      ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(shell);
      try
      {
          // fork=true runs the check off the UI thread, and cancelable=true lets the user abort
          // it.
          progressMonitorDialog.run(true, true, runnable);
      }
      catch (InvocationTargetException e)
      {
        // The cause is unwrapped so the user sees the Subversion error itself rather than the
        // wrapper.
        result = false;
        CommonPlugin.errorMessage(getClass(), shell, Messages.getString("SubversionMTextWizard.ERROR"), e.getCause().getMessage(), e.getCause());
      }
      catch (InterruptedException e)
      {
        // An interrupted run is reported the same way and also yields false.
        result = false;
        CommonPlugin.errorMessage(getClass(), shell, Messages.getString("SubversionMTextWizard.ERROR"), e.getMessage(), e);
      }
      return result;
  }
  
  
}
