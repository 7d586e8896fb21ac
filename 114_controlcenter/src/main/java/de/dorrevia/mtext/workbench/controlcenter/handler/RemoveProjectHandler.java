/*
 * Removes project folders selected in a folder view by overriding the same three superclass steps
 * as the folder handler. It keeps only ProjectFolderImpl entries, confirms them, and deletes each
 * one, passing the hash-update flag through to the project's delete. setEnabled reads the current
 * selection and disables the command when any selected project sits below something other than the
 * project root.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.FolderDeletionException;
import de.dorrevia.mtext.client.impl.activation.ProjectFolderImpl;
import de.dorrevia.mtext.internalapi.activation.IProjectRootFolder;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveProjectHandler extends RemoveAbstractFolderHandler
{

  @Override
  protected List<AbstractFolder> getFoldersToDelete(List<AbstractFolder> aSelectedFolders)
  {
    List<AbstractFolder> lResult = new ArrayList<>();
    for (AbstractFolder lAbstractFolder : aSelectedFolders)
    {
      if (lAbstractFolder instanceof ProjectFolderImpl)
      {
        lResult.add(lAbstractFolder);
      }
    }
    return lResult;
  }

  @Override
  protected boolean getQuestionDialog(IWorkbenchPart aPart, List<AbstractFolder> aFoldersToDelete)
  {
    // As with folders, the list must hold at least one project. Two or more give the count, and
    // one gives its name.
    return MessageDialog.openQuestion(aPart.getSite().getShell(), Messages.getString("FolderView.CAPTION_CONFIRMATION"),
        aFoldersToDelete.size() > 1 ? Messages.format("FolderView.CAPTION_CONFIRM_REMOVE_PROJECTS",
            Integer.valueOf(aFoldersToDelete.size())) : Messages.format("FolderView.CAPTION_CONFIRM_REMOVE_PROJECT",
            aFoldersToDelete.get(0).getName()));
  }

  @Override
  protected void deleteSelected(IWorkbenchPart aPart, AbstractFolder aAbstractFolder, boolean aUpdateFolderHashes)
  {
    // Only FolderDeletionException is caught here; it is reported to the debug log and shown with
    // its own text.
    try
    {
      ((ProjectFolderImpl) aAbstractFolder).delete(aUpdateFolderHashes);
    }
    catch (FolderDeletionException lEx)
    {
      Debug.reportException("Unable to delete project.", lEx);
      CommonPlugin.errorMessage(getClass(),
          Messages.format(Messages.getString("FolderView.ERROR_REMOVE_PROJECT"), aAbstractFolder.getName()),
          lEx.getLocalizedMessage());
    }
  }

  @Override
  public void setEnabled(Object aEvaluationContext)
  {
    super.setEnabled(aEvaluationContext);
    // Starts true, so a context without a structured selection, or one holding no projects, leaves
    // the command enabled. Items that are not ProjectFolderImpl never change it.
    boolean lCheck = true;

    if (aEvaluationContext instanceof IEvaluationContext)
    {
      IEvaluationContext lContext = (IEvaluationContext) aEvaluationContext;
      Object lSelection = lContext.getVariable("selection");
      if (lSelection instanceof IStructuredSelection)
      {
        IStructuredSelection lStructuredSelection = (IStructuredSelection) lSelection;
        Object[] lSelItems = lStructuredSelection.toArray();
        for (Object lObject : lSelItems)
        {
          if (lObject instanceof ProjectFolderImpl)
          {
            ProjectFolderImpl lProject = (ProjectFolderImpl) lObject;
            AbstractFolder lParent = lProject.getParentFolder();
            if ( !(lParent instanceof IProjectRootFolder))
            {
              // only projects directly below the project root can be removed
              lCheck = false;
            }
          }
        }
      }
    }

    // Calls setBaseEnabled only when the state actually changes, after the superclass has run its
    // own check.
    if (isEnabled() != lCheck)
    {
      super.setBaseEnabled(lCheck);
    }
  }
}
