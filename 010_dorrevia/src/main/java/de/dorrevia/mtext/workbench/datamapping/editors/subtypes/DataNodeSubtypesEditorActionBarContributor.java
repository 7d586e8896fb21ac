/*
 * Binds the active subtypes editor's undo and redo actions to the workbench's global undo and redo
 * commands, and removes those bindings on dispose.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;

public class DataNodeSubtypesEditorActionBarContributor extends EditorActionBarContributor
{
    private Map<String, IAction> mGlobalActions = new HashMap<String, IAction>();
    private static final String[] ACTION_IDS = new String[] {ActionFactory.UNDO.getId(), ActionFactory.REDO.getId()};

    public void setActiveEditor(IEditorPart targetEditor)
    {
        super.setActiveEditor(targetEditor);
        IActionBars actionBars = getActionBars();
        if (actionBars == null)
        {
            return;
        }
        // For a subtypes editor the handlers become its registered actions, and for null they are
        // cleared; for any other editor type they are left as they were. updateActionBars makes
        // the change visible at once.
        if (targetEditor == null || targetEditor instanceof DataNodeSubtypesEditor)
        {
            DataNodeSubtypesEditor editor = (DataNodeSubtypesEditor)targetEditor;
            for (String actionId : ACTION_IDS)
            {
                registerGlobalAction(actionId, getAction(editor, actionId), actionBars);
            }
            actionBars.updateActionBars();
        }
    }

    private IAction getAction(DataNodeSubtypesEditor editor, String actionId)
    {
        return (editor == null ? null : editor.getAction(actionId));
    }

    private void registerGlobalAction(
            String id, IAction action, IActionBars actionBars)
    {
        actionBars.setGlobalActionHandler(id, action);
        // Recorded so dispose can reset every handler id this contributor has set.
        mGlobalActions.put(id, action);
    }

    @Override
    public void dispose()
    {
        IActionBars actionBars = getActionBars();
        if (mGlobalActions != null)
        {
            for (Map.Entry<String, IAction> entry : mGlobalActions.entrySet())
            {
                String id = entry.getKey();
                if (actionBars != null)
                {
                    // Each recorded id is reset individually before all handlers are cleared and
                    // the toolbar, status line and menu contributions are removed.
                    actionBars.setGlobalActionHandler(id, null);
                }
            }
            mGlobalActions.clear();
        }
        if (actionBars != null)
        {
            actionBars.clearGlobalActionHandlers();
            actionBars.getToolBarManager().removeAll();
            actionBars.getStatusLineManager().removeAll();
            actionBars.getMenuManager().removeAll();
        }
        super.dispose();
    }
}
