/*
 * Creates a subfolder under the first folder selected in the active folder view, using a name the
 * user types into an input dialog. execute looks up the active part of the active workbench window
 * and acts only when that part is a FolderView with a non-empty selection. createFolder asks for
 * the name and creates the folder; execute then refreshes the tree and selects the result.
 * Creation errors are shown to the user, and createFolder then returns null.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderAlreadyExistsException;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.clientserver.naming.FolderPathNameValidator;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

/**
 * Handler to create a new folder in the controlcenter via a dialog.
 *
 */
public class CreateFolderHandler extends AbstractHandler {
  
  @Override
  public Object execute(final ExecutionEvent aEvent) throws ExecutionException {
    final Workbench workbench = Workbench.getInstance();
    final IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
    // With no active window, or with an active part that is not a FolderView, the command does
    // nothing.
    if (activeWorkbenchWindow != null) {
      final IPartService partService = activeWorkbenchWindow.getPartService();
      final IWorkbenchPart part = partService.getActivePart();
      if (part instanceof FolderView) {
        final FolderView folderView = (FolderView) part;
        List<AbstractFolder> selectedFolders = folderView.getSelectedFolders();
        if (selectedFolders != null && selectedFolders.size() > 0) {
          // When several folders are selected, only the first one is used as the parent.
          final Folder newFolder = createFolder(part, selectedFolders.get(0));
          folderView.refreshFolderTree(true, false, false);
          folderView.setSelectedFolder(newFolder);
        }
      }
    }
    return null;
  }
  
  private Folder createFolder(IWorkbenchPart part, AbstractFolder parentFolder) {
    final InputDialog dialog = new InputDialog(part.getSite().getShell(), Messages.getString("FolderView.CAPTION_CREATE_FOLDER"), Messages.getString("FolderView.CAPTION_ENTER_FOLDER_NAME"), "", new IInputValidator() { //$NON-NLS-1$ //$NON-NLS-2$
      // Returning a message marks the text as invalid and keeps OK disabled; returning null
      // accepts it, so only names that pass FolderPathNameValidator reach createSubFolder.
      public String isValid(final String aNewText) {
        if (!FolderPathNameValidator.isValidFolderName(aNewText)) return Messages.getString("CreateFolderHandler.INVALID_FOLDER_NAME"); //$NON-NLS-1$
        return null;
      }
    });
    if (dialog.open() == Window.OK) {
      try {
        return parentFolder.createSubFolder(dialog.getValue());
      } catch (final FolderAlreadyExistsException e) {
        CommonPlugin.errorMessage(getClass(), Messages.format("FolderView.ERROR_CREATE_FOLDER", dialog.getValue()), //$NON-NLS-1$
        Messages.format("CreateFolderHandler.FOLDER_CREATION_ERROR_ALREADY_EXISTS", dialog.getValue())); //$NON-NLS-1$
      } catch (final FolderCreationException ex) {
        Debug.reportException("Unable to create folder.", ex);
        CommonPlugin.errorMessage(getClass(), Messages.format("FolderView.ERROR_CREATE_FOLDER", dialog.getValue()), //$NON-NLS-1$
        Messages.format("CreateFolderHandler.FOLDER_CREATION_ERROR_UNKNOWN", dialog.getValue(), ex.getLocalizedMessage())); //$NON-NLS-1$
      }
    }
    return null;
  }

}
