/*
 * Wires global action handlers for the document tree editor: each time a document tree editor
 * becomes active, its page's rename, delete and refresh actions are bound, and a fresh undo/redo
 * handler pair is built on the editor's undo context. The previous pair is disposed when replaced,
 * and again when the contributor itself is disposed.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * The action bar contributor for the document tree editor. Registers the
 * global rename, delete, refresh, undo and redo action handlers.
 */
public class DocumentTreeEditorActionBarContributor extends EditorActionBarContributor {

	/**
	 * Kept only so the handler created for the previous editor can be disposed when it is replaced
	 * or when the contributor is disposed.
	 */
	private UndoActionHandler currentUndoAction;

	private RedoActionHandler currentRedoAction;

	/**
	 * @see EditorActionBarContributor#EditorActionBarContributor()
	 */
	public DocumentTreeEditorActionBarContributor() {
		super();
	}

	private void setEditorActions(IEditorPart activeEditor) {
		IActionBars actionBars = getActionBars();
		// For a null editor or any other editor type nothing changes, so the handlers of the last
		// document tree editor stay registered.
		if (activeEditor instanceof DocumentTreeEditor) {
			DocumentTreeEditor editor = (DocumentTreeEditor) activeEditor;
			DocumentTreePage editorPage = editor.getPage();
			if (actionBars != null) {
				actionBars.setGlobalActionHandler(ActionFactory.RENAME.getId(), editorPage.getRenameNodeAction());
				actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), editorPage.getDeleteNodeAction());
				actionBars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), editorPage.getRefreshAction());

				IUndoContext undoContext = editor.getUndoContext();
				if (undoContext != null) {

					UndoActionHandler undoAction = new UndoActionHandler(activeEditor.getEditorSite(), undoContext);
					RedoActionHandler redoAction = new RedoActionHandler(activeEditor.getEditorSite(), undoContext);

					actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
					actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
					// The new handlers are registered first and the old pair is disposed
					// afterwards, so the undo and redo ids never point at a disposed handler.
					disposeUndoRedoHandlers();
					currentUndoAction = undoAction;
					currentRedoAction = redoAction;
				}
			}
		}
	}

	/**
	 * Retrieve actions for the active editor.
	 * 
	 * @param targetEditor
	 *            active editor
	 */
	public void setActiveEditor(IEditorPart targetEditor) {
		setEditorActions(targetEditor);
	}

	@Override
	public void dispose() {
		disposeUndoRedoHandlers();
		super.dispose();
	}

	/**
	 * Both fields are nulled after disposal, so a later call finds nothing to dispose and does
	 * nothing.
	 */
	private void disposeUndoRedoHandlers() {
		if (currentUndoAction != null) {
			currentUndoAction.dispose();
			currentUndoAction = null;
		}
		if (currentRedoAction != null) {
			currentRedoAction.dispose();
			currentRedoAction = null;
		}
	}

}
