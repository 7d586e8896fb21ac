/*
 * Binds the workbench's find-and-replace command to the designer and asks the controller to show
 * its find/replace dialog.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.module.ActionCode;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchCommandConstants;

public class DesignerFindReplaceAction extends AbstractAction {

    public DesignerFindReplaceAction(Shell shell) {
        super(shell);
        setActionDefinitionId(IWorkbenchCommandConstants.EDIT_FIND_AND_REPLACE);
    }
    
    public void run() {
        try {
            getController().performAction(ActionCode.SHOW_FIND_REPLACE_DIALOG, null);
        } catch (OperationFailedException e) {
            getController().actionPerformanceFailed(ActionCode.SHOW_FIND_REPLACE_DIALOG, null, e);
        }
    }
}
