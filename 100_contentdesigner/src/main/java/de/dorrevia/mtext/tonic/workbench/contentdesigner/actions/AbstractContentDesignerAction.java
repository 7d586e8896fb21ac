/*
 * Ties an action to a ContentDesigner. Read-only state comes from the designer, and the controller
 * comes from the designer's current page, not from the one stored by setController.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import org.eclipse.swt.widgets.Shell;

public class AbstractContentDesignerAction extends AbstractAction {
    private final ContentDesigner mContentDesigner;

    public AbstractContentDesignerAction(Shell shell, ContentDesigner designer) {
        super(shell);
        mContentDesigner = designer;
    }

    public AbstractContentDesignerAction(Shell shell, ContentDesigner designer, int style) {
        // Passes null as the text, so the action starts without a label.
        super(shell, null, style);
        mContentDesigner = designer;
    }

    protected boolean isReadOnly() {
        if (mContentDesigner != null && mContentDesigner.isReadOnly()) {
            return true;
        }
        return false;
    }

    protected ContentDesigner getContentDesigner() {
        return mContentDesigner;
    }
    
    @Override
    public ContentDesignerController getController() {
        // Yields null while the designer has no page; a controller passed to setController is not
        // what this returns.
        ContentDesignerPage designerPage = mContentDesigner.getDesignerPage();
        return designerPage == null ? null : designerPage.getController();
    }
}
