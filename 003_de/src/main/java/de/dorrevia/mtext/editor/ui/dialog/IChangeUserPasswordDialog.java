package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Change password dialog. The passwords are returned as character arrays.
 */
public interface IChangeUserPasswordDialog extends IModalDialog {

    /**
     * Get old password.
     * @return Old password.
     */
    char[] getOldPassword();

    /**
     * Get new password.
     * @return New password.
     */
    char[] getNewPassword();
}
