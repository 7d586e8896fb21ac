/*
 * Supplies the action bar contributor for MTextSourceEditor, declaring that editor class as the
 * only one it serves.
 */
package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditorContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributor;
import de.dorrevia.mtext.workbench.common.editor.SinglePageActionBarContributorFactory;

public final class SourceEditorActionBarContributorFactory extends SinglePageActionBarContributorFactory {

    public SinglePageActionBarContributor createContributor(Class editorClass) {
        // The editor class argument is ignored; each call returns a new
        // MTextSourceEditorContributor whatever class is passed.
        return new MTextSourceEditorContributor();
    }

    public Class[] getContributedEditorClasses() {
        return new Class[] {MTextSourceEditor.class};
    }

}
