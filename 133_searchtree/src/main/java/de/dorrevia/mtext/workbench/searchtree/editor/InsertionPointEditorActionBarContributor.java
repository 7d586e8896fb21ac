/*
 * Installs the global Delete, Undo and Redo handlers for the active insertion point editor.
 * setActiveEditor routes to setEditorActions. For an InsertionPointEditor, that method binds
 * Delete to the page's delete model action and replaces the undo and redo handlers with new ones
 * on the editor's undo context. For other editors it changes nothing. The contributor owns the
 * current handlers and disposes them both before replacing them and when it is disposed.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorActionBarContributor;

public class InsertionPointEditorActionBarContributor extends EditorActionBarContributor
{
   /**
    * The handlers currently registered. They are null before the first insertion point editor
    * becomes active and after disposal.
    */
   private UndoActionHandler undoAction;
   private RedoActionHandler redoAction;

   private void disposeUndoRedoActions()
   {
      if (undoAction != null)
      {
         undoAction.dispose();
         undoAction = null;
      }
      if (redoAction != null)
      {
         redoAction.dispose();
         redoAction = null;
      }
   }

   private void setEditorActions(IEditorPart activeEditor)
   {
      IActionBars actionBars = getActionBars();

      // Other editor types leave the handlers set earlier in place.
      if (activeEditor instanceof InsertionPointEditor)
      {
         InsertionPointEditor editor = (InsertionPointEditor) activeEditor;
         InsertionPointEditorPage editorPage = (InsertionPointEditorPage) editor.getPage();

         if (actionBars != null)
         {
            actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(),
               editorPage.getDeleteModelAction());

            IUndoContext undoContext = editor.getUndoContext();
            if (undoContext != null)
            {
               // Old handlers are disposed before new ones are created, so each contributor holds
               // at most one undo and redo pair.
               disposeUndoRedoActions();
               undoAction = new UndoActionHandler(editor.getEditorSite(), undoContext);
               redoAction = new RedoActionHandler(editor.getEditorSite(), undoContext);
               actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
               actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
            }
         }
      }
   }

   public void setActiveEditor(IEditorPart targetEditor)
   {
      setEditorActions(targetEditor);
   }

   public void dispose()
   {
      disposeUndoRedoActions();
      super.dispose();
   }
}
