/*
 * Binds the workbench's global Undo and Redo actions to the undo context of whichever MFCEditor
 * becomes active, so those menu entries step through that editor's operations. The handlers are
 * rebuilt on each switch to an MFCEditor, and the old ones are disposed both before they are
 * replaced and when the contributor is disposed.
 */
package de.dorrevia.mtext.workbench.mfceditor.editor;

import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorActionBarContributor;

public class MFCEditorActionBarContributor extends EditorActionBarContributor
{
	private UndoActionHandler mUndoAction;
	private RedoActionHandler mRedoAction;

	private void setEditorActions(IEditorPart aActiveEditor)
	{
		IActionBars actionBars = getActionBars();

		// Switching to an editor of another type returns here and keeps the handlers from the last
		// MFCEditor.
		if (!(aActiveEditor instanceof MFCEditor)) return;

		MFCEditor editor = (MFCEditor) aActiveEditor;

		if (actionBars == null) return;

		ObjectUndoContext undoContext = editor.getUndoContext();

		if (undoContext != null)
		{
			// The old handlers are disposed before new ones are made, so they stop acting on the
			// previous editor's context.
			if (mUndoAction != null) mUndoAction.dispose();
			if (mRedoAction != null) mRedoAction.dispose();
			mUndoAction = new UndoActionHandler(editor.getEditorSite(), undoContext);
			mRedoAction = new RedoActionHandler(editor.getEditorSite(), undoContext);

			// Registering under the standard UNDO and REDO ids routes the workbench's global Undo
			// and Redo commands to these handlers.
			actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), mUndoAction);
			actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), mRedoAction);
		}
	}

	// This is called when the user switches between open Editors
	@Override
	public void setActiveEditor(IEditorPart aTargetEditor)
	{
		setEditorActions(aTargetEditor);
	}

	@Override
	public void dispose()
	{
		if (mUndoAction != null) mUndoAction.dispose();
		if (mRedoAction != null) mRedoAction.dispose();
		super.dispose();
	}
}
