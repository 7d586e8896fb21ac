/*
 * Moves one column, given at construction, up or down by delegating to the controller's
 * moveColumn. The direction flag picks the command id, the label message key and the action id.
 * Unlike the other tree moves, it works on the stored column rather than the current tree
 * selection. It tells the tree-action listeners only about failures.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Action moves a whole column.
 */
public class TreeMoveWholeColumnAction extends AbstractTreeAction {
    
    private static final String MOVE_WHOLE_COLUMN_UP_ACTION_DEFINITION_ID 
        = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.moveWholeColumnUp";

    private static final String MOVE_WHOLE_COLUMN_DOWN_ACTION_DEFINITION_ID 
        = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.moveWholeColumnDown";

    private static final String MOVE_WHOLE_COLUMN_UP_TEXT_MSG_KEY 
        = "TreeMoveWholeColumnAction.UP";

    private static final String MOVE_WHOLE_COLUMN_DOWN_TEXT_MSG_KEY 
        = "TreeMoveWholeColumnAction.DOWN";
    
    private static final String MOVE_WHOLE_COLUMN_UP_ACTION_ID = "insertColumnAfter";

    private static final String MOVE_WHOLE_COLUMN_DOWN_ACTION_ID = "insertColumnBefore";

    private boolean mMoveUp;
    
    /**
     * Column to move, fixed for the life of this action, so moving a different column needs a new
     * instance.
     */
    private Column mSelectedColumn;
    
    public TreeMoveWholeColumnAction(TreeViewer treeViewer, ContentDesigner contentDesigner, boolean moveUp, Column selectedColumn) {
        super(treeViewer, contentDesigner);
        mMoveUp = moveUp;
        mSelectedColumn = selectedColumn;
        
        String actionDefinitionId = moveUp ? MOVE_WHOLE_COLUMN_UP_ACTION_DEFINITION_ID : MOVE_WHOLE_COLUMN_DOWN_ACTION_DEFINITION_ID;
        setActionDefinitionId(actionDefinitionId);
        
        // The label is looked up in the message bundle once, at construction, not on each run.
        String text = moveUp ? Messages.getString(MOVE_WHOLE_COLUMN_UP_TEXT_MSG_KEY) : Messages.getString(MOVE_WHOLE_COLUMN_DOWN_TEXT_MSG_KEY);
        setText(text);
        
        String id = moveUp ? MOVE_WHOLE_COLUMN_UP_ACTION_ID : MOVE_WHOLE_COLUMN_DOWN_ACTION_ID;
        setId(id);
    }

    @Override
    public void run() {
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            @Override
            public void run() {
                try {
                    // The third argument is always true from this action; a failed operation is
                    // caught below, notifies listeners with the current selection and shows an
                    // error dialog.
                    getController().moveColumn(mMoveUp, mSelectedColumn, true);
                }
                catch (OperationFailedException e) {
                    notifyTreeActionFailed(getSelectedObjects());
                    CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages
                            .getString("TreeMoveWholeColumnAction.error"));
                }
            }
        });
    }
}
