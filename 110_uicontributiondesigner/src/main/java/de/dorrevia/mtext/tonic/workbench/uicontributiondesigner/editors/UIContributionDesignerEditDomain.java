/*
 * GEF edit domain for the designer that can take a shared command stack and defers loading its
 * default tool until its own constructor has finished.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IEditorPart;

public class UIContributionDesignerEditDomain extends DefaultEditDomain {

    private boolean mInitialized;

    public UIContributionDesignerEditDomain(IEditorPart editorPart, CommandStack commandStack) {
        super(editorPart);
        // A null argument leaves the domain's own command stack in place.
        if (commandStack != null) {
        	setCommandStack(commandStack);
        }
        // The flag is set first so that this explicit call reaches the superclass.
        mInitialized = true;
        loadDefaultTool();
    }

    // ignores calls made by the super constructor, before the command stack is set
    @Override
    public void loadDefaultTool() {
        if (mInitialized) {
            super.loadDefaultTool();
        }
    }
}
