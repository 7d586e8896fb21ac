/*
 * A select-all command for the editor. It takes the workbench's standard select-all command id and
 * labels, and when run it asks the controller to select the whole document while a busy cursor
 * shows.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchMessages;

public class EditorSelectAllAction extends AbstractAction {

	public EditorSelectAllAction(Shell shell) {
		super(shell);
		setActionDefinitionId(ActionFactory.SELECT_ALL.getCommandId());
		setToolTipText(WorkbenchMessages.Workbench_selectAllToolTip);
		setText(WorkbenchMessages.Workbench_selectAll);
	}

	public void run() {
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
			public void run() {
				getController().selectEntireDocument();
			}
		});
	}

	/**
	 * Selecting changes no content, so this reports false.
	 */
	protected boolean isContentModification() {
		return false;
	}
}
