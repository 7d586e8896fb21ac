/*
 * Extends the standard wizard dialog with a button-bar area holding a button that picks a user for
 * the variable preview, plus a label naming that user. The area is shown only while the current
 * page is a VCSConfigRepoInfoWizardPage. The button asks that page to run its user dialog, then
 * copies the user name from the page's resolver into the label. Auth pages are notified on every
 * page change.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class VCSConfigWizardDialog extends WizardDialog
{
  private Composite mMUserSelectionComposite;
  private Label mUserLabel;

  public VCSConfigWizardDialog(Shell parentShell, Wizard wizard)
  {
    super(parentShell, wizard);
    // The listener touches mMUserSelectionComposite, which is created in
    // createButtonsForButtonBar, so the button bar must exist before any page change fires.
    addPageChangedListener(e -> {
      IWizardPage currentPage = (IWizardPage)e.getSelectedPage();
      if (currentPage instanceof VCSConfigAuthWizardPage)
        ((VCSConfigAuthWizardPage)currentPage).pageChanged();
      mMUserSelectionComposite.setVisible(currentPage instanceof VCSConfigRepoInfoWizardPage);
    });
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    GridLayout layout = (GridLayout)parent.getLayout();
    GridData layoutData = (GridData)parent.getLayoutData();
    layoutData.horizontalAlignment = SWT.FILL;
    // Three extra columns make room for the user area, the filler and the button composite added
    // below.
    layout.numColumns += 3;
    layout.makeColumnsEqualWidth = false;

    mMUserSelectionComposite = new Composite(parent, SWT.NONE);
    mMUserSelectionComposite.setLayout(new GridLayout(2, false));
    mMUserSelectionComposite.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

    Button mUserButton = new Button(mMUserSelectionComposite, SWT.PUSH);
    mUserButton.setText("Select user for preview");

    mUserLabel = new Label(mMUserSelectionComposite, SWT.NONE);

    // Deferred to a later UI event; it then turns on the advanced sections and fills the user
    // label from each repo info page.
    Display.getCurrent().asyncExec(() ->
    {
      for (IWizardPage page : getWizard().getPages())
      {
        if (page instanceof IVCSConfigAdvancedWizard)
        {
          ((IVCSConfigAdvancedWizard)page).setAdvancedVisible(true);
        }
        if (page instanceof VCSConfigRepoInfoWizardPage)
        {
          invokeUserChange(parent, (VCSConfigRepoInfoWizardPage)page);
        }
      }
    });

    mUserButton.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        IWizardPage page = getCurrentPage();
        if (page instanceof VCSConfigRepoInfoWizardPage)
        {
          VCSConfigRepoInfoWizardPage infoPage = (VCSConfigRepoInfoWizardPage)page;
          infoPage.invokeUserDialog();
          invokeUserChange(parent, infoPage);
        }
      }
    });

    // Grabs the spare horizontal space, pushing the button composite to the right edge.
    Composite fillComposite = new Composite(parent, SWT.NONE);
    fillComposite.setLayout(new GridLayout(1, false));
    fillComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));

    Composite buttonComposite = new Composite(parent, SWT.NONE);
    // Starts with zero columns because the JFace createButton adds one column to the parent's
    // GridLayout for each button it creates.
    buttonComposite.setLayout(new GridLayout(0, false));
    buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

    // The standard wizard buttons go into the right-aligned composite instead of the dialog's own
    // bar.
    super.createButtonsForButtonBar(buttonComposite);
  }

  /**
   * Shows the user name currently held by the page's resolver, then relayouts the bar because the
   * label's text width changes.
   */
  private void invokeUserChange(Composite parent, VCSConfigRepoInfoWizardPage page)
  {
    String user = page.getResolver().getUserName();

    mUserLabel.setText("Preview for: " + user);
    parent.layout();
  }
}
