/*
 * Moves focus to the paragraph style control by passing the FOCUS_PARAGRAPH_STYLE code to the
 * controller, which it reaches through the content designer's designer page.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

public class FocusParagraphStyleAction extends AbstractContentDesignerAction {
    public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.focusParagraphStyle";

    public FocusParagraphStyleAction(ContentDesignerPage designer) {
        super(designer.getShell(), designer.getContentDesigner());
        setActionDefinitionId(ACTION_DEFINITION_ID);
        setId(ACTION_DEFINITION_ID);
    }

    public void run() {
        // Unlike the insert-data popup action, this shows no busy cursor, and a failed operation
        // is swallowed without logging.
        try {
            getContentDesigner().getDesignerPage().getController().performAction(ActionCode.FOCUS_PARAGRAPH_STYLE,
                    null);
        } catch (OperationFailedException e) {
            // ignore
        }
    }
}
