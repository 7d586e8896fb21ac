/*
 * Registers the forms designer's action bar contributor: it reports FormsDesignerGraphicalEditor
 * as the only editor class it serves and hands out a new FormsDesignerGraphicalEditorContributor
 * on each request.
 */
package de.dorrevia.mtext.workbench.forms;

import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditorContributor;

public final class FormsDesignerActionBarContributorFactory extends SinglePageActionBarContributorFactory {

	/**
	 * editorClass is ignored, and every call returns a fresh contributor.
	 */
	public SinglePageActionBarContributor createContributor(Class editorClass) {
		return new FormsDesignerGraphicalEditorContributor();
	}

	public Class[] getContributedEditorClasses() {
		return new Class[] {FormsDesignerGraphicalEditor.class};
	}

}
