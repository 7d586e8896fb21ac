/*
 * Sets a new activation date for the packages selected in a view, for users with package admin
 * permission. execute wraps changeActivationDate in a visitor and hands it to the inherited run,
 * which collects the selected packages and refreshes the view when the visitor returns true. The
 * handler is enabled only when isEnabledForPackageVersion accepts the version of every selected
 * package.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.UpdateActivationDateException;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.dialog.ActivationDialog;
import de.dorrevia.mtext.workbench.controlcenter.views.PackagesView;

import java.util.Date;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * Handler which changes the activation date of the selected packages
 */
public class ChangeActivationDateHandler extends ActivationPackageInformationHandler implements IHandler
{

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        ActivationPackageInformationVisitor visitor = new ActivationPackageInformationVisitor()
            {
                @Override
                public boolean visit(List<ActivationPackageInformation> selectedObjects) throws ExecutionException
                {
                    return changeActivationDate(selectedObjects);
                }
            };

        run(event, visitor);
        return null;
    }

    /**
     * Returns true only after the server accepts the new date. A cancelled dialog returns false,
     * so no refresh happens, and a missing server throws instead.
     */
    private boolean changeActivationDate(List<ActivationPackageInformation> selection) throws ExecutionException
    {
        MTextActivationServer activationServer = getMTextActivationServer();
        if (activationServer != null)
        {
            Date newActivationDate = null;
            IWorkbenchWindow activationDialogWindow = Workbench.getInstance().getActiveWorkbenchWindow();

            // Sized to the selection, so toArray fills this array instead of allocating a new one.
            ActivationPackageInformation[] packageInfos = new ActivationPackageInformation[selection.size()];

            ActivationDialog actDialog = new ActivationDialog(activationDialogWindow.getShell(), -1, activationServer,
                                                              null, selection.toArray(packageInfos));
            if (actDialog.open() == Dialog.OK)
            {
                newActivationDate = actDialog.getResultDate();

                try
                {
                    // All selected packages receive the one date chosen in the dialog.
                    activationServer.updateActivationDate(selection, newActivationDate);
                    return true;
                }
                catch (UpdateActivationDateException e)
                {
                    // The failure is logged, shown to the user and rethrown, so the command
                    // framework also sees the execution fail.
                    ControlCenterPlugin.logError(PackagesView.class, e.getMessage(), e);
                    CommonPlugin.errorMessage(getClass(),
                                              Messages.getString("ChangeActivationDateHandler.ERROR_CHANGE_ACTIVATION_DATE"),
                                              e.getLocalizedMessage());
                    throw new ExecutionException(e.getLocalizedMessage(), e);
                }
            }
        }
        else
        {
            throw new ExecutionException(Messages.getString("ChangeActivationDateHandler.NOT_CONNECTED"));
        }

        return false;
    }

    @Override
    boolean isEnabledForPackageVersion(long version)
    {
        // only packages with one of these special version states can get a new activation date
        if (version == -1L || version == -2L || version == -4L)
        {
            return true;
        }
        // Every other version returns false; for example, version 0 or 3 is rejected, and a
        // selection that mixes -1 and 3 disables the handler.
        return false;
    }
}
