package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Action to delete a whole column of a table.
 */
public class TreeDeleteWholeColumnAction extends AbstractTreeAction
{
    /** The constant defining the delete-action-id*/
    private static final String DELETE_WHOLE_COLUMN_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.deleteWholeColumn";

    /** Key for message to get the text for the delete action */
    private static final String DELETE_WHOLE_COLUMN_TEXT_MSG_KEY = "TreeDeleteWholeColumnAction"; //$NON-NLS-1$

    /** The ID set on this action */
    private static final String INSERT_COLUMN_AFTER_ACTION_ID = "insertColumnAfter"; //$NON-NLS-1$

    /** The column to be deleted */
    private Column mSelectedColumn;

    /**
     * Creates an instance.
     * 
     * @param treeViewer the tree viewer
     * @param contentDesigner the content designer
     * @param selectedColumn the column to be deleted
     */
    public TreeDeleteWholeColumnAction(TreeViewer treeViewer, ContentDesigner contentDesigner,
            Column selectedColumn)
    {
        // The column is fixed when the action is created. Running the action later deletes that
        // column, whatever is selected by then.
        super(treeViewer, contentDesigner);

        mSelectedColumn = selectedColumn;
        setActionDefinitionId(DELETE_WHOLE_COLUMN_ACTION_DEFINITION_ID);
        setText(Messages.getString(DELETE_WHOLE_COLUMN_TEXT_MSG_KEY));
        // The action is registered under the value of INSERT_COLUMN_AFTER_ACTION_ID, so lookups by
        // id must use that value.
        setId(INSERT_COLUMN_AFTER_ACTION_ID);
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
                try
                {
                    // This goes through the designer page's controller rather than
                    // getController().
                    getContentDesigner().getDesignerPage().getController().deleteColumn(
                            mSelectedColumn, true);
                }
                catch (OperationFailedException ofe)
                {
                    // Only failure notifies listeners, and it passes the current tree selection,
                    // not the column. The dialog shows a fixed message, and the exception's own
                    // text is not shown.
                    notifyTreeActionFailed(getSelectedObjects());
                    CommonPlugin.errorMessage(getClass(), Messages
                            .getString("ContentDesigner.ErrorMsgTitle"), //$NON-NLS-1$
                            Messages.getString("TreeDeleteWholeColumnAction.error")); //$NON-NLS-1$
                }
            }
        });
    }

}
