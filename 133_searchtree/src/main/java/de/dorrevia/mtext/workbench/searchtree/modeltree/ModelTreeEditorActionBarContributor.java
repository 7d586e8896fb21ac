/*
 * Each time the active editor changes, installs global action handlers for a ModelTreeEditor: its
 * page's rename, delete and refresh actions, plus undo and redo bound to the editor's undo
 * context. For any other editor type the action bars are left unchanged.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorActionBarContributor;

public class ModelTreeEditorActionBarContributor extends EditorActionBarContributor {
	private UndoActionHandler undoAction;
	private RedoActionHandler redoAction;

	public ModelTreeEditorActionBarContributor() {
		super();
	}

	/**
	 * Nothing is set while the action bars are unavailable. Old undo/redo handlers are disposed
	 * before replacement; both are created together, so redoAction is non-null whenever undoAction
	 * is.
	 */
	private void setEditorActions(IEditorPart targetEditor) {
		IActionBars actionBars = getActionBars();

		if (targetEditor instanceof ModelTreeEditor) {
            ModelTreeEditor editor = (ModelTreeEditor) targetEditor;
            ModelTreePage editorPage = editor.getPage();
            if (actionBars != null) {
                actionBars.setGlobalActionHandler(ActionFactory.RENAME
                        .getId(), editorPage.getRenameNodeAction());
                actionBars.setGlobalActionHandler(ActionFactory.DELETE
                        .getId(), editorPage.getDeleteNodeAction());
                actionBars.setGlobalActionHandler(
                        ActionFactory.REFRESH.getId(), editorPage.getRefreshAction());

                IUndoContext undoContext = editor.getUndoContext();
                if (undoContext != null) {
                    if (undoAction != null) {
                        undoAction.dispose();
                        redoAction.dispose();
                    }
                    undoAction = new UndoActionHandler(editor
                            .getEditorSite(), undoContext);
                    redoAction = new RedoActionHandler(editor
                            .getEditorSite(), undoContext);

                    actionBars.setGlobalActionHandler(ActionFactory.UNDO
                            .getId(), undoAction);
                    actionBars.setGlobalActionHandler(ActionFactory.REDO
                            .getId(), redoAction);
                }
            }
        }
    }

    public void setActiveEditor(IEditorPart targetEditor) {
        setEditorActions(targetEditor);
    }
}
