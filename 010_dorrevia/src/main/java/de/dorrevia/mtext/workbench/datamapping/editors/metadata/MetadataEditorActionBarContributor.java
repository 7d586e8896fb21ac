/*
 * Installs the undo, redo and refresh handlers of the active MetadataEditor as global handlers,
 * taking each from that editor's own actions or, failing that, from the action bars.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.metadata;

import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditorActionBarContributor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;

public class MetadataEditorActionBarContributor extends DataModelEditorActionBarContributor {
    private final static String[] ACTIONS_IDS = {
        ActionFactory.UNDO.getId(),
        ActionFactory.REDO.getId(),
        ActionFactory.REFRESH.getId()
    };

    /**
     * Runs the inherited setup first; any other editor keeps what that setup set, and a null
     * action clears its global handler.
     */
    public void setActiveEditor(IEditorPart targetEditor) {
        super.setActiveEditor(targetEditor);
        if (targetEditor instanceof MetadataEditor) {
            MetadataEditor editor = (MetadataEditor) targetEditor;
            IActionBars actionBars = getActionBars();
            if (actionBars != null) {
                for (String id : ACTIONS_IDS) {
                    IAction action = editor.getAction(id);
                    actionBars.setGlobalActionHandler(id, action);
                }
            }
        }
    }
}
