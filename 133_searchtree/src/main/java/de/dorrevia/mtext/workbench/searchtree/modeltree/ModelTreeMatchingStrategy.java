/*
 * Decides whether an already open search-tree editor should be reused for a file being opened. It
 * matches only when the file extensions agree and the editor's own file equals the opened file. A
 * file that is not a full tree file is first mapped to its full tree file, and its plain name is
 * selected in the editor.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.workbench.searchtree.editor.ISearchTreeEditorOperations;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Match an editor instance with a file and a selection.
 * 
 */
public class ModelTreeMatchingStrategy implements IEditorMatchingStrategy {

	@Override
	public boolean matches(IEditorReference editorRef, IEditorInput input) {

		// Passing false does not restore the editor, so an editor that was never restored gives
		// null and does not match.
		IEditorPart iEditor = editorRef.getEditor(false);
		if (iEditor instanceof ISearchTreeEditorOperations) {
			ISearchTreeEditorOperations editor = (ISearchTreeEditorOperations) iEditor;
			if (input instanceof FileEditorInput) {
				IFile openedFile = ((FileEditorInput) input).getFile();

				// The comparison ignores case, and a file without an extension never matches.
				if (editor.getEditorExtension().equalsIgnoreCase(openedFile.getFileExtension())) {
					FileEditorInput oldInput = (FileEditorInput) editor.getEditorInput();
					IFile editorFile = oldInput.getFile();
					// The selection is set before the file comparison, so it changes even when the
					// files then turn out to differ.
					if (!editor.isFullTreeFile(openedFile)) {
						String selection = editor.getPureFileName((openedFile));
						editor.setSelection(selection);
						openedFile = editor.getFullTreeFile(openedFile);
					}

					return editorFile.equals(openedFile);

				}
			}
		}

		return false;

	}

}
