/*
 * Renames the FolderImpl folders selected in the active folder view, with one input dialog per
 * folder. execute finds the active part through the workbench singleton, and for each matching
 * folder it calls renameFolder and then refreshes the view's folder tree. renameFolder checks the
 * typed name inside the dialog and maps rename failures to error messages.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.FolderAlreadyExistsException;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

public class RenameFolderHandler extends AbstractHandler
{

  @Override
  public Object execute(ExecutionEvent aEvent) throws ExecutionException
  {
    Workbench lWorkbench = Workbench.getInstance();

    IWorkbenchWindow lWorkbenchWindow = lWorkbench.getActiveWorkbenchWindow();
    if (lWorkbenchWindow != null)
    {
      IPartService lPartService = lWorkbenchWindow.getPartService();
      IWorkbenchPart lPart = lPartService.getActivePart();
      // Nothing happens when there is no active window or the active part is not a FolderView.
      // Other folder kinds in the selection are skipped.
      if (lPart instanceof FolderView)
      {
        FolderView lFolderView = (FolderView) lPart;
        List<AbstractFolder> lSelectedFolders = lFolderView.getSelectedFolders();
        if (lSelectedFolders != null)
        {
          for (AbstractFolder lAbstractFolder : lSelectedFolders)
          {
            if (lAbstractFolder instanceof FolderImpl)
            {
              renameFolder(lPart, (FolderImpl) lAbstractFolder);
              // The tree is refreshed after each folder, whether its dialog was confirmed or
              // cancelled.
              lFolderView.refreshFolderTree(true, false, false);
            }
          }
        }
      }
    }
    return null;
  }

  private void renameFolder(IWorkbenchPart aPart, FolderImpl aFolder)
  {
    InputDialog lInputDialog = new InputDialog(aPart.getSite().getShell(),
        Messages.getString("FolderView.CAPTION_RENAME_FOLDER"),
        Messages.getString("FolderView.CAPTION_ENTER_FOLDER_NAME"), aFolder.getName(), s -> {
          // A non-null return is shown as the dialog's error and keeps OK disabled, so blank or
          // invalid names cannot be submitted.
          if (s.isBlank() || !FolderPathNameValidator.isValidFolderName(s))
          {
            return Messages.getString("CreateFolderHandler.INVALID_FOLDER_NAME");
          }
          else
          {
            return null;
          }
        });
    // Cancelling leaves the folder untouched. A name clash gets its own message, and any other
    // FolderCreationException is reported to the debug log with its text added to the generic
    // message.
    if (lInputDialog.open() == InputDialog.OK)
    {
      try
      {
        aFolder.rename(lInputDialog.getValue());
      }
      catch (FolderAlreadyExistsException ex)
      {
        CommonPlugin.errorMessage(
            getClass(),
            Messages.format("FolderView.ERROR_RENAME_FOLDER", lInputDialog.getValue()),
            Messages.format("CreateFolderHandler.FOLDER_CREATION_ERROR_ALREADY_EXISTS",
                lInputDialog.getValue()));
      }
      catch (FolderCreationException lException)
      {
        Debug.reportException("Unable to create folder.", lException);
        CommonPlugin.errorMessage(getClass(), Messages.format("FolderView.ERROR_RENAME_FOLDER", lInputDialog.getValue()),
            Messages.format("CreateFolderHandler.FOLDER_CREATION_ERROR_UNKNOWN", lInputDialog.getValue(),
                lException.getLocalizedMessage()));
      }
    }
  }
}
