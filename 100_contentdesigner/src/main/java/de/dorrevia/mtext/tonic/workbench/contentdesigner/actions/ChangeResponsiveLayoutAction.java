/*
 * A check-box action that selects one responsive content width. It counts as checked when the
 * controller's content size provider reports exactly that width, and running it sets the width and
 * refreshes the layout.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

public class ChangeResponsiveLayoutAction extends AbstractAction {
    public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.changeResponsivePageModeAction";
    private double mMinContentWidth;
    private ContentDesignerPage mPage;

    public ChangeResponsiveLayoutAction(ContentDesignerController controller, ContentDesignerPage contentDesignerPage, Shell shell, double minContentWidth, String text) {
        super(shell, text, IAction.AS_CHECK_BOX);
        setActionDefinitionId(ACTION_DEFINITION_ID);
        setController(controller);
        mPage = contentDesignerPage;
        mMinContentWidth = minContentWidth;
    }

    public boolean isChecked() {
        if (getController().getResponsiveContentSizeProvider().getContentWidth() == mMinContentWidth) {
            return true;
        }
        return false;
    }
    
    protected boolean isContentModification() {
        return false;
    }

    /**
     * Neither read-only nor a content change, so setEnabled never blocks this action.
     */
    protected boolean isReadOnly() {
        return false;
    }

    public void run() {
        // Does nothing if this width is already in effect.
        if (!isChecked()) {
            try {
                // Redraw of the layout hyperlink is stopped during the update and turned back on
                // in the finally block, even when a step throws.
                mPage.getResponsiveLayoutTypeHyperlink().setRedraw(false);
                getController().getResponsiveContentSizeProvider().setContentWidth(mMinContentWidth);
                // Runs after the new width is stored, so the document is reformatted with it
                // before the hyperlink and the empty regions are updated.
                getController().reformatDocument(true);
                mPage.updateResponsiveLayoutTypeHyperlink();
                getController().fillEmptyRegions((Element) getController().getDocument(), true);
            } finally {
                mPage.getResponsiveLayoutTypeHyperlink().setRedraw(true);
            }
        }
    }
}
