/*
 * Creates the forms graphical editor, typed as IFormsEditorPart, with the caller's model request
 * listener already attached.
 */
package de.dorrevia.mtext.workbench.forms.api;

import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;

public class FormsEditorFactory {

	public static IFormsEditorPart createGraphicalEditorPart(
			FormsDesignerGraphicalEditor.IModelRequestListener listener) {
		FormsDesignerGraphicalEditor formsDesignerGraphicalEditor = new FormsDesignerGraphicalEditor();
		formsDesignerGraphicalEditor.setModelRequestListener(listener);
		return formsDesignerGraphicalEditor;
	}

	public static void registerActionContributors() {
		// Called only for its side effect. The returned plugin instance is discarded.
		FormsEditorPlugin.getDefault();
	}
}
