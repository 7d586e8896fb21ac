/*
 * Adapts the data model contributor for data source editors. It registers undo, redo and refresh
 * as action keys with the common contributor. After the parent's activation logic runs, it binds
 * those three global handlers to the DataSourceEditor's own actions.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor;
import de.dorrevia.mtext.workbench.datamapping.editors.DataSourceEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;

public class DataSourceEditorActionBarContributor extends
		DataModelEditorActionBarContributor {

	private static final String[] ACTIONS_IDS = new String[] {
			ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(),
			ActionFactory.REFRESH.getId() };

	@Override
	public void buildActions(AbstractMultipageEditorContributor commonContributor) {
		for (String actionID : ACTIONS_IDS) {
			commonContributor.addActionKey(actionID);
		}
	}
	
	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		// The superclass runs first, so the handlers set below replace any undo/redo handlers it
		// registered.
		super.setActiveEditor(targetEditor);
		if (targetEditor instanceof DataSourceEditor) {
			DataSourceEditor editor = (DataSourceEditor) targetEditor;
			IActionBars actionBars = getActionBars();
			if (actionBars == null) {
				return;
			}
			for (String actionId : ACTIONS_IDS) {
				IAction action = editor.getAction(actionId);
				// These handlers are not recorded in the parent's map; dispose still clears them
				// through clearGlobalActionHandlers.
				actionBars.setGlobalActionHandler(actionId, action);
			}
		}
	}

}
