package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.workbench.common.editor.IVisualEditorFactory;
import de.dorrevia.mtext.workbench.common.editor.IVisualEditorPart;

/**
 * Implementation of {@link IVisualEditorFactory} that creates
 * {@link ModelContentVisualEditor} instances.
 */
public class VisualEditorFactory implements IVisualEditorFactory {
	/**
	 * {@inheritDoc}
	 */
	public IVisualEditorPart createEditorPart() {
		// Each call returns a new editor part.
		return new ModelContentVisualEditor();
	}
}
