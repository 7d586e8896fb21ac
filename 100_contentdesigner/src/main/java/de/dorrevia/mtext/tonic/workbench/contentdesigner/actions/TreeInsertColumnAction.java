/*
 * Menu action that inserts a new table column next to a given column in the content designer tree.
 * The constructor fixes the direction once and picks the matching command id, label and action id.
 * run then asks the controller to insert the column into the column's parent table while a busy
 * cursor is shown. If that operation fails, tree listeners are notified and an error message is
 * shown.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Implementation of Actions for adding a new column before or after a specific
 * column
 * 
 * 
 */
public class TreeInsertColumnAction extends AbstractTreeAction
{
	private static final String INSERT_COLUMN_AFTER_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.insertColumnAfter"; //$NON-NLS-1$
	private static final String INSERT_COLUMN_BEFORE_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.insertColumnBefore"; //$NON-NLS-1$
	private static final String INSERT_COLUMN_AFTER_TEXT_MSG_KEY = "TreeInsertColumnAction.AFTER"; //$NON-NLS-1$
	private static final String INSERT_COLUMN_BEFORE_TEXT_MSG_KEY = "TreeInsertColumnAction.BEFORE"; //$NON-NLS-1$
	private static final String INSERT_COLUMN_AFTER_ACTION_ID = "insertColumnAfter"; //$NON-NLS-1$
	private static final String INSERT_COLUMN_BEFORE_ACTION_ID = "insertColumnBefore"; //$NON-NLS-1$
	/**
	 * True inserts after mSelectedColumn and false inserts before it; the value goes straight to
	 * the controller as its last argument.
	 */
	private boolean mAfter;
	private Column mSelectedColumn;

	public TreeInsertColumnAction(TreeViewer treeViewer, ContentDesigner designer, boolean after,
	        Column selectedColumn)
	{
		super(treeViewer, designer);

		mAfter = after;
		mSelectedColumn = selectedColumn;

		// Each flag value selects one of the two constant sets, so a before action and an after
		// action on the same column get distinct command ids, labels and action ids.
		setActionDefinitionId(after ? INSERT_COLUMN_AFTER_ACTION_DEFINITION_ID : INSERT_COLUMN_BEFORE_ACTION_DEFINITION_ID);
		setText(Messages.getString(after ? INSERT_COLUMN_AFTER_TEXT_MSG_KEY
		        : INSERT_COLUMN_BEFORE_TEXT_MSG_KEY));
		setId(after ? INSERT_COLUMN_AFTER_ACTION_ID : INSERT_COLUMN_BEFORE_ACTION_ID);
	}

	@Override
	public void run()
	{
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The column's parent is cast to Table, so the selected column is expected to
					// sit directly under a Table.
					getController().insertTableColumn((Table) mSelectedColumn.getParent(), mSelectedColumn, mAfter);
				}
				catch (OperationFailedException e)
				{
					// Listeners are told of the failure first, then the user sees the localized
					// error title and text.
					notifyTreeActionFailed(getSelectedObjects());
					CommonPlugin.errorMessage(getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), //$NON-NLS-1$
							Messages.getString("TreeInsertColumnAction.error")); //$NON-NLS-1$
				}
			}
		});
	}
}
