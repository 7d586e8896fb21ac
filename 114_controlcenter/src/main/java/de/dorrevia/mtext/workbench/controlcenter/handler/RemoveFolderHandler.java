/*
 * Removes plain server folders selected in a folder view. It overrides three steps of its
 * superclass: getFoldersToDelete narrows the selection to FolderImpl instances, getQuestionDialog
 * asks the user to confirm that list, and deleteSelected deletes one folder and turns each failure
 * into an error message. setEnabled turns the command on only while every folder to delete is
 * empty.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.FolderAlreadyDeletedException;
import de.dorrevia.mtext.api.FolderDeletionException;
import de.dorrevia.mtext.api.FolderDeletionRightsException;
import de.dorrevia.mtext.api.FolderNotEmptyException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveFolderHandler extends RemoveAbstractFolderHandler
{
  @Override
  protected boolean getQuestionDialog(IWorkbenchPart aPart, List<AbstractFolder> aFoldersToDelete)
  {
    // Expects at least one folder, because the single case reads the first entry. With 3 folders
    // the plural message gets the count 3, and with one folder it gets that folder's name. Returns
    // true only when the user answers yes.
    return MessageDialog.openQuestion(aPart.getSite().getShell(), Messages.getString("FolderView.CAPTION_CONFIRMATION"),
        aFoldersToDelete.size() > 1 ? Messages.format("FolderView.CAPTION_CONFIRM_REMOVE_FOLDERS",
            Integer.valueOf(aFoldersToDelete.size())) : Messages.format("FolderView.CAPTION_CONFIRM_REMOVE_FOLDER",
            aFoldersToDelete.get(0).getName()));
  }

  @Override
  protected List<AbstractFolder> getFoldersToDelete(List<AbstractFolder> aSelectedFolders)
  {
    // Keeps only FolderImpl entries, in selection order. Any other kind is dropped, so a selection
    // with none of them yields an empty list.
    List<AbstractFolder> lResult = new ArrayList<>();
    for (AbstractFolder lAbstractFolder : aSelectedFolders)
    {
      if (lAbstractFolder instanceof FolderImpl)
      {
        lResult.add((FolderImpl) lAbstractFolder);
      }
    }
    return lResult;
  }

  @Override
  protected void deleteSelected(IWorkbenchPart aPart, AbstractFolder aAbstractFolder, boolean aUpdateFolderHashes)
  {
    // The cast holds for folders picked by getFoldersToDelete. A folder that is already gone
    // counts as done and shows nothing. Not-empty and missing-rights failures each get their own
    // message naming the folder. Every other failure is reported to the debug log and shown with
    // the exception's own text.
    try
    {
      ((FolderImpl) aAbstractFolder).delete();
    }
    catch (FolderNotEmptyException ex)
    {
      CommonPlugin.errorMessage(getClass(),
          Messages.format(Messages.getString("FolderView.ERROR_REMOVE_FOLDER"), aAbstractFolder.getName()),
          Messages.format("RemoveFolderHandler.FOLDER_REMOVE_ERROR_NOT_EMPTY", aAbstractFolder.getName()));
    }
    catch (FolderAlreadyDeletedException e)
    {
      // folder is already deleted, no further actions required
    }
    catch (FolderDeletionRightsException ex)
    {
      CommonPlugin.errorMessage(getClass(), Messages.format("FolderView.ERROR_REMOVE_FOLDER", aAbstractFolder.getName()),
          Messages.format("RemoveFolderHandler.ERROR_NO_FOLDER_REMOVE_RIGHTS", aAbstractFolder.getName()));
    }
    catch (FolderDeletionException lEx)
    {
      Debug.reportException("Unable to delete folder.", lEx);
      CommonPlugin.errorMessage(getClass(),
          Messages.format(Messages.getString("FolderView.ERROR_REMOVE_FOLDER"), aAbstractFolder.getName()),
          lEx.getLocalizedMessage());
    }
    catch (MTextInstanceClosedException lEx)
    {
      Debug.reportException("Unable to delete folder.", lEx);
      CommonPlugin.errorMessage(getClass(),
          Messages.format(Messages.getString("FolderView.ERROR_REMOVE_FOLDER"), aAbstractFolder.getName()),
          lEx.getLocalizedMessage());
    }
    catch (MTextCommunicationException lEx)
    {
      Debug.reportException("Unable to delete folder.", lEx);
      CommonPlugin.errorMessage(getClass(),
          Messages.format(Messages.getString("FolderView.ERROR_REMOVE_FOLDER"), aAbstractFolder.getName()),
          lEx.getLocalizedMessage());
    }
  }

  @Override
  public void setEnabled(Object aEvaluationContext)
  {
    super.setEnabled(aEvaluationContext);
    List<AbstractFolder> lFoldersToDelete = getFoldersToDelete();
    for (AbstractFolder lAbstractFolder : lFoldersToDelete)
    {
      // One non-empty folder disables the command and stops the scan, while an empty list leaves
      // it enabled. setBaseEnabled is called on every path, so this outcome replaces whatever the
      // superclass set.
      if (lAbstractFolder.isEmpty() == false)
      {
        setBaseEnabled(false);
        return;
      }
    }
    setBaseEnabled(true);
  }

}
