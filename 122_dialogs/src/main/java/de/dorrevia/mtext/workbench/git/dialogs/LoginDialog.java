/*
 * A login dialog that opens from its constructor and blocks there until it is closed. Login copies
 * the typed user and password into fields while the widgets still exist. Once the dialog is
 * closed, the constructor hands these credentials to the clone dialog and reruns the action that
 * the remote refused, chosen by the given action id. Cancel leaves the clone dialog's credentials
 * unchanged and reruns nothing.
 */
package de.dorrevia.mtext.workbench.git.dialogs;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.git.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the user and password after the remote repository refused the clone dialog's request,
 * showing the refusal; on login the dialog takes the credentials and runs the refused action again
 * (the action ids of {@link CloneAndCheckoutDialog}). The constructor opens it.
 */
class LoginDialog extends Dialog
{
  /**
   * These four ids must be the numbers that CloneAndCheckoutDialog passes as actionId; an id
   * outside 0 to 3 makes login() set the credentials but run no action.
   */
  private static final int CLONE_BUTTON_ACTION_ID = 0;
  private static final int CHECKOUT_BUTTON_ACTION_ID = 1;
  private static final int FINISH_BUTTON_ACTION_ID = 2;
  private static final int CHECK_BRANCHES_ACTION_ID = 3;

  private final EditorPluginImageHelper mImageHelper;
  private final CloneAndCheckoutDialog mCloneDialog;
  private final int mActionId;
  private final String mMessage;
  private String mUser;
  private String mPassword;
  private Text mUserText;
  private Text mPasswordText;

  LoginDialog(Shell parent, EditorPluginImageHelper imageHelper, CloneAndCheckoutDialog cloneDialog, int actionId,
      String message, String user, String password)
  {
    super(parent);
    mImageHelper = imageHelper;
    mCloneDialog = cloneDialog;
    mActionId = actionId;
    mMessage = message;
    mUser = user;
    mPassword = password;
    // A JFace dialog blocks in open() by default, so login() runs inside the constructor, before
    // new returns; OK is returned only through okPressed().
    if (open() == OK)
    {
      login();
    }
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    shell.setText(Messages.getString("GitImportProjects.LoginDialog.Title")); //$NON-NLS-1$
    shell.setImage(mImageHelper.getImage("icons/checkout_dialog_title.gif")); //$NON-NLS-1$
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite area = (Composite) super.createDialogArea(parent);
    // Two columns: the message spans both, then each row pairs a label with its field.
    area.setLayout(new GridLayout(2, false));

    Label messageLabel = new Label(area, SWT.WRAP);
    // A null message or credential is shown as an empty text, since SWT's setText does not accept
    // null.
    messageLabel.setText(mMessage != null ? mMessage : ""); //$NON-NLS-1$
    GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    messageData.widthHint = 400;
    messageLabel.setLayoutData(messageData);

    new Label(area, SWT.NONE).setText(Messages.getString("GitImportProjects.LoginDialog.User")); //$NON-NLS-1$
    mUserText = new Text(area, SWT.BORDER);
    mUserText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    mUserText.setText(mUser != null ? mUser : ""); //$NON-NLS-1$

    new Label(area, SWT.NONE).setText(Messages.getString("GitImportProjects.LoginDialog.Password")); //$NON-NLS-1$
    mPasswordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
    mPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    mPasswordText.setText(mPassword != null ? mPassword : ""); //$NON-NLS-1$
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    // Login is the default button, so Enter in a field confirms.
    createButton(parent, IDialogConstants.OK_ID, Messages.getString("GitImportProjects.LoginDialog.LoginButton"), true); //$NON-NLS-1$
    createButton(parent, IDialogConstants.CANCEL_ID, Messages.getString("GitImportProjects.LoginDialog.CancelButton"), false); //$NON-NLS-1$
  }

  @Override
  protected void okPressed()
  {
    // The texts must be read here, before super.okPressed() closes the dialog and disposes its
    // widgets.
    mUser = mUserText.getText();
    mPassword = mPasswordText.getText();
    super.okPressed();
  }

  /**
   * Hands the credentials to the clone dialog (its credentials provider and properties) and runs the
   * refused action again.
   */
  private void login()
  {
    // Both the provider used by the retried request and the properties get the new user and
    // password.
    mCloneDialog.setCredentialsProvider(mUser, mPassword);
    mCloneDialog.getProperties().setUser(mUser);
    mCloneDialog.getProperties().setPassword(mPassword);

    // For example, actionId 2 (FINISH_BUTTON_ACTION_ID) runs cloneAction() again.
    switch (mActionId)
    {
      case CLONE_BUTTON_ACTION_ID:
        mCloneDialog.selectCloneBranchesAction();
        break;
      case CHECKOUT_BUTTON_ACTION_ID:
        mCloneDialog.selectCheckoutBranchAction();
        break;
      case FINISH_BUTTON_ACTION_ID:
        mCloneDialog.cloneAction();
        break;
      case CHECK_BRANCHES_ACTION_ID:
        mCloneDialog.checkBranchesFromConfigFile();
        break;
      default:
        break;
    }
  }
}
