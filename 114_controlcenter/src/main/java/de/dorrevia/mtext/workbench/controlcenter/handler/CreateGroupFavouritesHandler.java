/*
 * Creates a subfolder under the first selected folder, named after a role the user picks in
 * RolesSelectionDialog for the given activation server. execute receives the folder view, the
 * server and the selection; it creates the folder, then refreshes the tree and selects the new
 * folder. Errors are handled as in CreateFolderHandler: an existing name gets its own message, and
 * any other creation failure is logged and shown.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderAlreadyExistsException;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.RolesSelectionDialog;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.util.List;

import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Handler to create a new folder in the controlcenter named after a role selected in a dialog.
 *
 */
public class CreateGroupFavouritesHandler extends AbstractFolderActionHandler implements IHandler {
  
  @Override
  void execute(final FolderView aFolderView, final MTextActivationServer aMTextActivationServer, final List<AbstractFolder> aSelectedFolders) {
    // Without a selection, no dialog is shown and nothing is created.
    if (aSelectedFolders != null && aSelectedFolders.size() > 0) {
      final Folder newFolder = createFolder(aFolderView, aMTextActivationServer, aSelectedFolders.get(0));
      aFolderView.refreshFolderTree(true, false, false);
      aFolderView.setSelectedFolder(newFolder);
    }
  }
  
  private Folder createFolder(final IWorkbenchPart aPart, final MTextActivationServer aServer, AbstractFolder aParentFolder) {
    RolesSelectionDialog dialog = new RolesSelectionDialog(aPart.getSite().getShell(), aServer, false);
    if (dialog.open() == Window.OK) {
      // Only the first selected role name becomes the folder name, and the cast expects the list
      // to hold strings.
      String roleName = (String) dialog.getUserRoleNames().get(0);
      try {
        final Folder folder = aParentFolder.createSubFolder(roleName);
        return folder;
      } catch (final FolderAlreadyExistsException e) {
        CommonPlugin.errorMessage(getClass(), Messages.format("FolderView.ERROR_CREATE_FOLDER", roleName), //$NON-NLS-1$
        Messages.format("CreateFolderHandler.FOLDER_CREATION_ERROR_ALREADY_EXISTS", roleName)); //$NON-NLS-1$
      } catch (final FolderCreationException ex) {
        Debug.reportException("Unable to create folder.", ex);
        CommonPlugin.errorMessage(getClass(), Messages.format("FolderView.ERROR_CREATE_FOLDER", roleName), //$NON-NLS-1$
        Messages.format("CreateFolderHandler.FOLDER_CREATION_ERROR_UNKNOWN", roleName, ex.getLocalizedMessage())); //$NON-NLS-1$
      }
    }
    // Reached when the dialog is cancelled or creation fails; execute then still refreshes the
    // tree and passes null to setSelectedFolder.
    return null;
  }

}
