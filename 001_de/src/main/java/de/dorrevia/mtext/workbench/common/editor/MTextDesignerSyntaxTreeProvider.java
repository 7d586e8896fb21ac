/*
 * Syntax tree provider that holds no source or tree of its own and forwards element lookup,
 * adapter requests and node selection to the designer editor it was built with.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;

import org.eclipse.core.runtime.IAdaptable;

public class MTextDesignerSyntaxTreeProvider extends SyntaxTreeProvider {
	private final MTextDesignerEditor mEditor;

	public MTextDesignerSyntaxTreeProvider(final MTextDesignerEditor editor) {
		// no source and syntax tree given, element lookups are delegated to the editor
		super(null, null, true);
		this.mEditor = editor;
	}

	@Override
	public IAdaptable getElementPart(final ISyntaxElement element) {
		// Resolves a syntax element to the part showing it; the result depends entirely on the
		// editor's find.
		return mEditor.find(element);
	}
	
	@Override
	public Object getAdapter(final Class adapter) {
		return mEditor.getAdapter(adapter);
	}

	@Override
	public void selectNodes(final ISyntaxElement[] elements) {
		mEditor.selectSyntaxElements(elements);
	}
}
