/*
 * Delete command for the structure tree. It removes the selected objects through the controller
 * and notifies tree-action listeners before and after the delete. If the controller throws
 * OperationFailedException, it notifies of the failure and shows an error dialog. Unlike cut,
 * nothing is put on the clipboard.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Action to delete structured tree content.
 */
public class TreeDeleteAction extends AbstractTreeAction
{
    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer.
     * @param contentDesigner the content designer.
     */
    public TreeDeleteAction(TreeViewer treeViewer, ContentDesigner contentDesigner)
    {
        super(treeViewer, contentDesigner);

        setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/delete.gif")); //$NON-NLS-1$
        setText(Messages.getString("ContentDesignerPage.DeleteAction")); //$NON-NLS-1$
        // Ties this action to the workbench's standard Delete command id.
        setActionDefinitionId(ActionFactory.DELETE.getCommandId());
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
                // Redraw is off while the model changes, so the tree does not repaint for each
                // removed item. The finally block turns it back on whether the delete succeeds or
                // fails.
                widget.setRedraw(false);
                try
                {
                    List<AbstractObject> selectedObjects = getSelectedObjects();
                    // Listeners get the same list instance before and after the delete, so they
                    // see exactly the objects passed to deleteObjects.
                    notifyTreeActionAboutToExecute(selectedObjects);
                    getController().deleteObjects(selectedObjects);
                    notifyTreeActionExecuted(selectedObjects);
                }
                catch (OperationFailedException ofe)
                {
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
}
