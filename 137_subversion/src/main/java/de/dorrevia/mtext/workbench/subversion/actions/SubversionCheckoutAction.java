/*
 * Opens a checkout wizard for a Subversion location given as properties. setProperties stores the
 * url, user and password, and run later hands them to the wizard, so setProperties must be called
 * first. The wizard is shown only if a connection to that location can be validated.
 */
package de.dorrevia.mtext.workbench.subversion.actions;

import de.dorrevia.mtext.workbench.common.handlers.ICheckoutAction;
import de.dorrevia.mtext.workbench.subversion.wizards.SubversionMTextWizard;

import java.util.Properties;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class SubversionCheckoutAction implements ICheckoutAction
{
  private String mURL;
  private String mUser;
  private String mPassword;
  
  public void run()
  {
    final SubversionMTextWizard wizard = new SubversionMTextWizard();
    final IWorkbenchWindow m_window = PlatformUI
        .getWorkbench().getActiveWorkbenchWindow();
    final Shell parent = m_window.getShell();

    final WizardDialog dialog = new WizardDialog(parent, wizard);
    // create must come before the location is set, because it makes the wizard add its pages and
    // setting the location passes it to the selection page.
    dialog.create();
    if (wizard.setLocationFromProperties(mURL, mUser, mPassword, null))
    {
      dialog.open();
    }
    else
    {
      dialog.close();
    }
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.workbench.common.handlers.ICheckoutAction#setProperties(java.util.Properties)
   */
  public void setProperties(Properties checkoutProperties)
  {
    mURL = checkoutProperties.getProperty("url");
    mUser = checkoutProperties.getProperty("user", null);
    mPassword = checkoutProperties.getProperty("password", null);
  }

}
