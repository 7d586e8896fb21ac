/*
 * Changes the current user's password on the active server after a confirm dialog asks for the old
 * and new password. execute passes a ChangePasswordVisitor to the inherited run, then reads its
 * mDone flag to decide whether to show a confirmation. Server-side failures are shown to the user,
 * logged and rethrown as ExecutionException.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MUserInvalidValueException;
import de.dorrevia.mtext.internalapi.activation.MUserRuntimeException;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.PasswordConfirmDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.internal.Workbench;

/**
 * Handler which changes the password of the active server descriptor.
 */
public class ChangePasswordHandler extends ServerConfigHandler implements IHandler
{
    /**
     * Static nested class whose only state is mDone, which execute reads after run returns.
     */
    private static class ChangePasswordVisitor implements ServerConfigHandler.ServerDescriptorVisitor
    {
        /**
         * Stays false when the dialog is cancelled, the password is left unchanged, the descriptor
         * has no MText, or the change throws.
         */
        boolean mDone = false;

        @Override
        public void visit(boolean editor, IServerDescriptor descriptor) throws ExecutionException
        {
            try
            {
                mDone = changePassword(descriptor);
            }
            catch (MUserRuntimeException e)
            {
                // A rejected value is reported as a mismatch of the current password; any other
                // failure gets a generic message.
                if (e instanceof MUserInvalidValueException)
                {
                    CommonPlugin.displayErrorMessage(
                                                     null,
                                                     Messages.getString("ChangePasswordHandler.ERROR_TITLE"),
                                                     Messages.getString("ChangePasswordHandler.CURRENT_PASSWORD_DOES_NOT_MATCH"));
                }
                else
                {
                    CommonPlugin.displayErrorMessage(
                                                     null,
                                                     Messages.getString("ChangePasswordHandler.ERROR_TITLE"),
                                                     Messages.getString("Changing of user password failed, see workbench log for details"));
                }

                // Both cases are logged and rethrown, so the exception leaves execute before the
                // confirmation message.
                ControlCenterPlugin.logError(ChangePasswordHandler.class, "Changing of user password failed.", e);
                throw new ExecutionException("Changing of user password failed.", e);
            }
        }
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        ChangePasswordVisitor visitor = new ChangePasswordVisitor();
        run(event, visitor);

        if (visitor.mDone)
        {
            CommonPlugin.displayMessage(
                                        null,
                                        Messages.getString("ImportMUserDataHandler.INFO_TITLE"),
                                        Messages.getString("ChangePasswordHandler.PASSWORD_CHANGED_MESSAGE"));
        }

        return null;
    }

    /**
     * Opens the dialog only when the descriptor has an MText; the server call takes the new
     * password first and the old one second.
     */
    private static boolean changePassword(IServerDescriptor descriptor) throws MUserRuntimeException
    {
        MTextActivationServer mtext = (MTextActivationServer)descriptor.getMText();
        if (mtext != null)
        {
            PasswordConfirmDialog dialog = new PasswordConfirmDialog(Workbench.getInstance().getActiveWorkbenchWindow().getShell(),
                                                                     Messages.getString("ChangePasswordHandler.DIALOG_TITLE"),
                                                                     true);
            int dialogResult = dialog.open();
            // Pressing OK without changing the password makes no server call and returns false.
            if (dialogResult == Window.OK && dialog.isPasswordChanged())
            {
                mtext.changePassword(dialog.getNewPassword(), dialog.getOldPassword());
                return true;
            }
        }

        return false;
    }

    @Override
    protected IServerDescriptor.ServerState getEnabledState()
    {
        return IServerDescriptor.ServerState.CONNECTED;
    }
}
