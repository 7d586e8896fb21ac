/*
 * Sends activation packages to servers and enables the command only when the servers grant package
 * administration. Both tasks go through the superclass's run, which is handed a visitor.
 * SelectAndSendPackagesVisitor opens a package dialog per activation server and sends what the
 * user picks. CheckPermissionVisitor folds each server's PACKAGE_ADMIN permission into one flag.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.MText;
import de.dorrevia.mtext.api.UserPermission;
import de.dorrevia.mtext.api.activation.ActivationPackage;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.dialog.ActivationDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * <p>
 * 
 * Dispatcher for SendActivationPackage command.
 * 
 * The command is parameterized with an initial list of packages to select.
 */
public class SendActivationPackageHandler extends ServerConfigHandler implements
  IHandler
{
  /**
   * Parameter name for SelectPackages dialog's initially selected packages.
   */
  public static final String PARAMETER_PACKAGES = "INITIAL_PACKAGES";

  /**
   * Carries the previous dialog's chosen files into the next dialog. The first server starts with
   * null, and later ones start with what the user last picked. Once a dialog is cancelled,
   * mAborted skips every later server and tells execute not to report success.
   */
  private static class SelectAndSendPackagesVisitor implements
    ServerDescriptorVisitor
  {
    private IFile[] mSelected;

    private boolean mAborted;

    /* inheritDoc */
    @Override
    public void visit(boolean aEditorSelection, IServerDescriptor aDescriptor)
        throws ExecutionException
    {
      MText lServer = aDescriptor.getMText();
      if ( !mAborted && lServer instanceof MTextActivationServer)
      {
        String lServerName = aDescriptor.getName();
        MTextActivationServer lAccessor = (MTextActivationServer) lServer;
        IWorkbenchWindow lWindow =
            Workbench.getInstance().getActiveWorkbenchWindow();
        ActivationDialog lActivationDialog =
            new ActivationDialog(lWindow.getShell(), aDescriptor
                .getPackageNumber(), lAccessor, lServerName, mSelected);
        if (lActivationDialog.open() == Dialog.OK)
        {
          ActivationPackage[] lPackages = lActivationDialog.getResult();
          ((ServerDescriptor) aDescriptor).sendPackages(lPackages);
          mSelected = lActivationDialog.getResultFiles();
        }
        else
        {
          mAborted = true;
        }
      }
    }
  }

  /**
   * Starts permitted. A server without an MText, or one lacking PACKAGE_ADMIN, sets the flag to
   * false, and it stays false because later visits AND into it. If no server is visited, the flag
   * stays true.
   */
  public static class CheckPermissionVisitor implements ServerDescriptorVisitor
  {
    private boolean mIsPermited = true;

    /* inheritDoc */
    @Override
    public void visit(boolean aEditorSelection, IServerDescriptor aServer)
        throws ExecutionException
    {
      MText lMText = aServer.getMText();
      mIsPermited =
          (lMText == null) ? false : mIsPermited
              && lMText.isUserPermissionGranted(UserPermission.PACKAGE_ADMIN);
    }

    public boolean isPermited()
    {
      return mIsPermited;
    }
  }

  /* inheritDoc */
  @Override
  public Object execute(ExecutionEvent aEvent) throws ExecutionException
  {
    SelectAndSendPackagesVisitor lFindServer =
        new SelectAndSendPackagesVisitor();
    try
    {
      run(aEvent, lFindServer);
      // Success is shown unless a dialog was cancelled. An ExecutionException from run is shown as
      // an error and then rethrown to the caller.
      if ( !lFindServer.mAborted)
      {
        IWorkbenchWindow lWindow =
            Workbench.getInstance().getActiveWorkbenchWindow();
        CommonPlugin.displayMessage(lWindow.getShell(), Messages
            .getString("SendActivationPackageHandler.SUCCESS_DIALOG_TITLE"),
            Messages
                .getString("SendActivationPackageHandler.SUCCESS_MESSAGE_TITLE"));
      }
    }
    catch (ExecutionException ex)
    {
      CommonPlugin.errorMessage(SendActivationPackageHandler.class, Messages
          .getString("SendActivationPackageHandler.SEND_ERROR_TITLE"), ex
          .getLocalizedMessage());
      throw ex;
    }
    return null;
  }

  /* inheritDoc */
  @Override
  IServerDescriptor.ServerState getEnabledState()
  {
    return IServerDescriptor.ServerState.CONNECTED;
  }

  /* inheritDoc */
  @Override
  public boolean isEnabled()
  {
    // The permission check runs with a null event, and only when the superclass already enables
    // the command. Any ExecutionException from it disables the command.
    boolean lEnabled = super.isEnabled();
    if (lEnabled)
    {
      CheckPermissionVisitor lCheckPermision = new CheckPermissionVisitor();
      try
      {
        run(null, lCheckPermision);
        lEnabled = lCheckPermision.isPermited();
      }
      catch (ExecutionException ex)
      {
        lEnabled = false;
      }
    }
    return lEnabled;
  }
}
