/*
 * Declares what a forms visual editor offers beyond IVisualEditorPart: mapping syntax elements to
 * their parts and selecting them, guideline, grid and undo-stack upkeep, element id generation,
 * notifications about located or selected elements, and activation callbacks.
 */
package de.dorrevia.mtext.workbench.forms.api;

import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.IVisualEditorPart;

import org.eclipse.core.runtime.IAdaptable;

public interface IFormsEditorPart extends IVisualEditorPart {

	IAdaptable getElementPart(ISyntaxElement element);

	boolean selectSyntaxElements(ISyntaxElement[] elements);

	boolean selectSyntaxElements(ISourceCodeLine[] sourceElements);

	void removeGuidelines();

	void saveGridSettings();

	void clearUndoStack();

	void updateUndoStack();

	void forceGenerateElementIds();

	void fireElementLocated(ISyntaxElement element);

	void fireSelectionChanged(ISyntaxElement[] syntaxElements);

	void editorActivated();

	void editorDeactivated();
}
