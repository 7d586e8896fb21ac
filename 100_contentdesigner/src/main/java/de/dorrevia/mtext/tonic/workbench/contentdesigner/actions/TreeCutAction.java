/*
 * Cut command for the structure tree, built on the copy action. It first puts the selection on the
 * structured clipboard and then deletes the same objects through the controller. Listeners are
 * notified before and after the delete, or of the failure. Tree redraw is off for the whole
 * operation and is restored in a finally block, so the tree is never left frozen. Enablement adds
 * three conditions to the copy rule: the editor is not read-only, and every selected object can be
 * deleted and edited.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Action to cut structured tree content.
 */
public class TreeCutAction extends TreeCopyAction
{
    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer.
     * @param contentDesigner the content designer.
     */
    public TreeCutAction(TreeViewer treeViewer, ContentDesigner contentDesigner)
    {
        // The inherited constructor calls the initAction defined below, so the cut icons, text and
        // command id replace the copy ones.
        super(treeViewer, contentDesigner);
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
        {
            public void run()
            {
                Tree widget = mTreeViewer.getTree();
                List<AbstractObject> selectedObjects = getSelectedObjects();
                // With no selection the method returns before redraw is switched off, so no
                // matching setRedraw(true) is needed on this path.
                if (selectedObjects == null)
                {
                    return;
                }
                widget.setRedraw(false);
                try
                {
                    final AbstractObject[] objects = (AbstractObject[]) selectedObjects
                            .toArray(new AbstractObject[0]);
                    // Copy the selected tree item objects to the clipboard
                    getController().setStructuredTreeClipboardContent(objects);

                    // The clipboard is filled before the delete, so if deleteObjects throws, the
                    // clipboard already holds the objects while they remain in the tree.
                    notifyTreeActionAboutToExecute(selectedObjects);
                    getController().deleteObjects(selectedObjects);
                    notifyTreeActionExecuted(selectedObjects);
                }
                catch (OperationFailedException ofe)
                {
                    // On failure the selection is read again rather than reused, and the user sees
                    // the exception's localized message under the shared error title.
                    notifyTreeActionFailed(getSelectedObjects());
                    CommonPlugin
                            .errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), ofe.getLocalizedMessage()); //$NON-NLS-1$
                }
                finally
                {
                    widget.setRedraw(true);
                }
            }
        });
    }

    /**
     * Inits the action
     */
    protected void initAction()
    {
        ISharedImages images = Workbench.getInstance().getSharedImages();

        setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
        setDisabledImageDescriptor(images
                .getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
        setActionDefinitionId(ActionFactory.CUT.getCommandId());
        setToolTipText(WorkbenchMessages.Workbench_cutToolTip);
        setText(WorkbenchMessages.Workbench_cut);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public boolean isEnabled()
    {
        // Checks stop at the first false, in this order: read-only editor, the copy rule
        // (non-empty selection with parents of one class), deletability of all selected objects,
        // then their editability.
        if(isReadOnly())
        {
            return false;
        }
        if (super.isEnabled() == false)
        {
            return false;
        }
        final List<AbstractObject> objects = getSelectedObjects();

        // check if all items can be deleted
        if (!StructureTreeUtils.canDelete(objects))
        {
            return false;
        }
        // check if all items can be edited
        if (!StructureTreeUtils.canBeEdited(objects))
        {
            return false;
        }

        return true;
    }
}
