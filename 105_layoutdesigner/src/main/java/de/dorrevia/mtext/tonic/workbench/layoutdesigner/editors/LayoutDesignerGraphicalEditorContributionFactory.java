/*
 * Ties LayoutDesignerGraphicalEditor to the action bar contributor that builds its menus and tool
 * bar.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory;

public class LayoutDesignerGraphicalEditorContributionFactory extends
		SinglePageActionBarContributorFactory {

	@SuppressWarnings("rawtypes")
	@Override
	public Class[] getContributedEditorClasses() {
		return new Class<?>[] { LayoutDesignerGraphicalEditor.class };
	}

	@SuppressWarnings("rawtypes")
	@Override
	public SinglePageActionBarContributor createContributor(
			Class editorClass) {
		// The editor class argument is not used, and every call returns a new contributor.
		return new LayoutDesignerGraphicalEditorContributor();
	}
}
