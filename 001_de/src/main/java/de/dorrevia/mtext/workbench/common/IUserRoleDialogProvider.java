package de.dorrevia.mtext.workbench.common;

import java.util.List;

/**
 * Provider interface to access the user role dialog from the used product distribution. This provider is used to access the user roles in the MText client if the used MText EAR installation needs a user role for document generation or admin-jobs.
 */
public interface IUserRoleDialogProvider {
	/**
	 * Opens the user role dialog and returns the user action
	 * @return <code>IDialogConstants.OK_ID</code> if the dialog was successful exited, <code>IDialogConstants.CANCEL_ID</code> if the dialog was canceled.
	 */
	public int open();
	
	/**
	 * Returns the user role names that were selected in the dialog
	 * @return The list with user role names defined and selected in the dialog
	 */
	public List<String> getUserRoleNames();
}
