package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class displays a dialog which allows to confirm a password by insert the password twice.
 */
public class PasswordConfirmDialog extends Dialog
{
	private String password;
	private String oldPassword;

	private Text oldPwd;
	private Text newPwd;
	private Text confirmPwd;
	private Label lblPassword;
	private boolean mRequestOld;
	private String mTitle;
	
	public PasswordConfirmDialog(Shell parentShell, String title, boolean requestOld) {
		super(parentShell);
		mTitle = title;
		mRequestOld = requestOld;
	}

	/**
	 * Set by any edit of the new or confirm field and never reset. The current-password field has
	 * no listener.
	 */
	private boolean mIsPwdChanged = false;

	void updateUI()
	{
		// OK is enabled only after an edit and while both fields match. Two fields cleared to
		// empty also match.
		boolean isChanged = mIsPwdChanged &&
			newPwd.getText().equals(confirmPwd.getText());
		getButton(IDialogConstants.OK_ID).setEnabled(isChanged);
	}

	@Override
	public void create()
	{
		super.create();
		getShell().setText(mTitle);
	}

	/**
	 * Create the dialog area of this dialog.
	 *
	 * @param parent the parent of the dialog area
	 * @return the dialog area control
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		// One GridData is shared by all text fields, so the width hint of 250 set below also
		// applies to the current-password field.
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		ModifyListener listener = new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				mIsPwdChanged = true;
				updateUI();
			}
		};
		if (mRequestOld) {
			new Label(composite, SWT.WRAP).setText(Messages.getString("PasswordConfirmDialog.Current_password")); //$NON-NLS-1$
			oldPwd = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
			oldPwd.setLayoutData(layoutData);
		}

		Label label = new Label(composite, SWT.WRAP);
		label.setText(Messages.getString("PasswordConfirmDialog.New_password")); //$NON-NLS-1$
		newPwd = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		lblPassword = new Label(composite, SWT.WRAP);
		layoutData.widthHint = 250;
		newPwd.setLayoutData(layoutData);

		lblPassword.setText(Messages.getString("PasswordConfirmDialog.Confirm_new_password")); //$NON-NLS-1$

		confirmPwd = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		confirmPwd.setLayoutData(layoutData);

		confirmPwd.addModifyListener(listener);
		newPwd.addModifyListener(listener);

		FocusListener focusListener = new FocusListener()
		{
			// Selecting all on focus lets typing replace the previous entry.
			public void focusGained(FocusEvent e)
			{
	            ((Text) e.widget).selectAll();
			}
			public void focusLost(FocusEvent e)
			{
			}
		};
		newPwd.addFocusListener(focusListener);
		confirmPwd.addFocusListener(focusListener);

		applyDialogFont(composite);
		return composite;
	}

	@Override
	protected Control createButtonBar(Composite parent)
	{
		Control buttonBar = super.createButtonBar(parent);
		// disable ok button in init phase
		updateUI();

		return buttonBar;
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		// Texts are read before super.buttonPressed closes the dialog and disposes the widgets.
		if (buttonId == IDialogConstants.OK_ID) {
			if (mRequestOld)
				oldPassword = oldPwd.getText();
			password = newPwd.getText();
		} else {
			password = null;
			oldPassword = null;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Getter method. Returns true if password is entered and confirmed. False otherwise.
	 *
	 * @return true if password is entered and confirmed. False otherwise.
	 */
	public boolean isPasswordChanged()
	{
		// True only if a field was edited and the dialog was closed with OK, which is enabled
		// only while both fields match.
		return mIsPwdChanged && password != null;
	}

	public String getNewPassword()
	{
		return password;
	}

	public String getOldPassword()
	{
		return oldPassword;
	}
}
