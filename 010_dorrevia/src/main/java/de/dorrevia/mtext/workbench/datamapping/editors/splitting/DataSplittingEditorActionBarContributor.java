package de.dorrevia.mtext.workbench.datamapping.editors.splitting;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorActionBarContributor;

public class DataSplittingEditorActionBarContributor extends EditorActionBarContributor
{
    private UndoActionHandler undoAction;
    private RedoActionHandler redoAction;

    private void setEditorActions(IEditorPart activeEditor)
    {
        IActionBars actionBars = getActionBars();
		// For any other editor, or null, the handlers installed earlier stay as they are.
		if (activeEditor instanceof DataSplittingEditor
                && actionBars != null)
        {
			DataSplittingEditor editor = (DataSplittingEditor) activeEditor;

            // get the context
			IUndoContext undoContext = editor.getUndoContext();
            // Always true for this editor, whose getUndoContext never returns null.
            if (undoContext != null)
            {
                IUndoContext context = undoContext;
                // New handlers are built on every activation. Each wraps a fresh context for the
                // same editor; the replaced ones are disposed.
                if (undoAction != null)
                {
                    undoAction.dispose();
                    redoAction.dispose();
                }
                undoAction = new UndoActionHandler(
                        editor.getEditorSite(), context);
                redoAction = new RedoActionHandler(
                        editor.getEditorSite(), context);

                // install the handlers for the two standard actions
                actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(),
                        undoAction);
                actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(),
						redoAction);
            }
        }
    }

	/**
	 * when activating the {@link DataSplittingEditor}
	 * the ActionBarContributor is notified, recreates the undo/redo actions
	 * and adds it to the eclipse undo/redo actions
	 * 
	 * @see org.eclipse.ui.IEditorActionBarContributor#setActiveEditor(org.eclipse.ui.IEditorPart)
	 */
    public void setActiveEditor(IEditorPart targetEditor)
    {
        // Called on every editor switch, so undo and redo are rebound whenever this editor becomes
        // active.
        setEditorActions(targetEditor);
    }

}
