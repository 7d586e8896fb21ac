/*
 * Tells the single-page contributor framework which editor classes it serves and builds the
 * matching contributor for each: the graphical editor gets
 * ContentDesignerGraphicalEditorContributor and the source editor gets
 * ContentDesignerSourceEditorContributor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory;

public class ContentDesignerGraphicalEditorContributorFactory extends
		SinglePageActionBarContributorFactory {

	public Class[] getContributedEditorClasses() {
		return new Class[] { ContentDesignerGraphicalEditor.class, ContentDesignerSourceEditor.class };
	}

	public SinglePageActionBarContributor createContributor(
			Class pEditorPartClass) {
		// Matching uses class identity, so subclasses and any other class get null.
		if (ContentDesignerGraphicalEditor.class == pEditorPartClass) {
			return new ContentDesignerGraphicalEditorContributor();
		} else if (ContentDesignerSourceEditor.class == pEditorPartClass) {
			return new ContentDesignerSourceEditorContributor();
		} else {
			return null;
		}
	}
}
