/*
 * An editor action bound to its own command id. It asks the controller to open the popup for
 * inserting a data model node, and shows a busy cursor during the call.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public class EditorShowInsertDataPopupAction extends AbstractAction {
	private static final String ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.editorShowInsertDataPopup";
	
	public EditorShowInsertDataPopupAction(Shell shell) {
		super(shell);
		setActionDefinitionId(ACTION_DEFINITION_ID);
	}

	public void run() {
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				try {
					// A failed operation is logged with its localized message and not rethrown, so
					// the popup simply does not appear.
					getController().performAction(ActionCode.SHOW_INSERT_DATA_MODEL_NODE_POPUP, null);
				} catch (OperationFailedException e) {
					CommonPlugin.logError(getClass(), e.getLocalizedMessage());
				}
			}
		});
	}

	protected boolean isContentModification() {
		return false;
	}
}
