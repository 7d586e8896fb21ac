/*
 * Deletes the selected structured fields from the AFP DOM shown in the outline. The constructor
 * registers the action as the handler for the standard delete command id on the outline's site.
 * update enables the action from the current selection. run asks for confirmation, detaches the
 * node of each selected SFAdapter from its parent and then reloads the outline tree.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline.actions;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.AFPOutlinePage;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFAdapter;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.IHandlerService;

public class ActionOutlineDelete extends Action {
  private static final String ACTION_ID = "org.eclipse.ui.edit.delete";

  private AFPOutlinePage mOutlinePage;

  public ActionOutlineDelete(final AFPOutlinePage pOutlinePage) {
    mOutlinePage = pOutlinePage;

    setText(Messages.getString("AFPViewer.Outline.DeleteSelection"));
    setActionDefinitionId(ACTION_ID);

    // Make this action work in the outline.
    IHandlerService service = pOutlinePage.getSite().getService(IHandlerService.class);
    service.activateHandler(ACTION_ID, new ActionHandler(this));
  }

  public void run() {
    final Shell shell = mOutlinePage.getSite().getShell();
    if (!MessageDialog.openConfirm(shell, getText(),
        Messages.getString("AFPViewer.Outline.DeleteSelection.Confirm"))) {
      return;
    }

    final IStructuredSelection selection =
            (IStructuredSelection) mOutlinePage.getSelection();

    // An empty selection deletes nothing and skips the reload.
    if (!selection.isEmpty()) {
      try {
        final List selected = selection.toList();
        for (Object item : selected) {
          if (item instanceof SFAdapter) {
            final SFAdapter selectedItem = (SFAdapter) item;
            final AFPNode afpNode = selectedItem.getAFPNode();
            afpNode.getParent().removeChild(afpNode);
          }
        }

      } catch (Exception ex) {
        AFPViewerPlugin.logError(ActionOutlineDelete.class, ex.getMessage(), ex);
        ErrorDialog.openError(shell,
            Messages.getString("AFPViewer.Outline.DeleteSelection.Error"), ex.getMessage(),
            new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.afpviewer", ex.getMessage()));
      }

      mOutlinePage.reloadTree();
    }
  }

  public void update() {
    final IStructuredSelection selection = (IStructuredSelection) mOutlinePage.getSelection();

    // Enabled when the selection reduces to whole structured fields. An empty selection also
    // counts, and run then does nothing.
    setEnabled(AFPOutlineSelectionUtils.selectionIsStructuredFields(selection));
  }
}
