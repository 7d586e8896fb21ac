/*
 * Runs the controller's constituteSpan operation and logs any failure instead of throwing it.
 * updateAction decides from the current text selection whether the action may be used.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.editor.controller.TextSelectionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ConstituteSpanAction extends AbstractAction {
    public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.constituteSpanAction";

	public ConstituteSpanAction(Shell shell, ContentDesignerController controller) {
		super(shell);
		setText(Messages.getString("ConstituteSpanAction.label"));
		
		setController(controller);
        setActionDefinitionId(ACTION_DEFINITION_ID);
	}

	public void run() {
		try {
            getController().constituteSpan();
        } catch (OperationFailedException e) {
            CommonPlugin.logError(getClass(), e.getLocalizedMessage());
        }
    }
	
	public void updateAction() {
		// Display.getCurrent() is null off the UI thread, so this must be called on it; the check
		// itself waits until the display runs its queued work.
		Display.getCurrent().asyncExec(new Runnable() {
		    public void run() {
		        boolean enabled = false;
		        TextSelectionHandler textSelectionHandler = getController().getTextSelectionHandler();
		        TextSelection textSelection = textSelectionHandler.getTextSelection();
		        // Enabled only for a non-table selection that lies in exactly one span, which the
		        // current user roles may edit, and that covers less than the whole span.
		        if (textSelection != null && 
		                !textSelection.isTableSelection((Element) getController().getDocument())) {
		            List<Span> selectedSpans = textSelectionHandler.getSelectedSpans(textSelection);
		            if (selectedSpans.size() == 1) {
		                Span span = selectedSpans.get(0);
		                if (span.canBeEdited(UserRolesContext.getUserRolesFromContext())) {
		                    int length = span.length(getController().getCurrentInstance());
		                    // Math.abs makes the size independent of the direction of the
		                    // selection. For example, offsets 8 and 3 give 5, which enables the
		                    // action for a span of length 10 but not for a span of length 5.
		                    int selectionSize = Math.abs(textSelection.getStartPosition().getOffset() - textSelection.
		                        getEndPosition().getOffset());
		                    if (selectionSize < length) {
		                    	enabled = true;
		                    }
		                }
		            }
		        }
		        setEnabled(enabled);
		    }
		});
	}
}
