package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

/**
 * A graphical editor with flyout palette that can edit Model files with defined
 * forms.
 */
public class FormsDesignerEditor extends ModelDesignerEditor {

	@Override
	protected boolean canShowModelDesignPage() {
		// The design page is shown only when a syntax tree exists and it defines a model dialog.
		if (getSyntaxTree() != null)
		{
			if (getSyntaxTree().getModelDialog() != null)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected Class getDefaultEditorClass() {
		return FormsDesignerGraphicalEditor.class;
	}
}
