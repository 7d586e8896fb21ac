/*
 * Undo action for the designer, using the workbench's undo command id, icons and texts. An
 * operation listener is kept on the current controller. After each finished operation it rewrites
 * the label to include the controller's undo title. setController moves that listener when the
 * controller changes, so the label follows the controller the action is attached to.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.editor.controller.OperationListener;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

public class DesignerUndoAction extends AbstractAction {
	private OperationListener mOperationListener;

	public DesignerUndoAction(Shell shell) {
		super(shell);

		ActionFactory undo = ActionFactory.UNDO;
		setActionDefinitionId(undo.getCommandId());
        setId(undo.getId());
		ISharedImages sharedImages = 
				Workbench.getInstance().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(
				ISharedImages.IMG_TOOL_UNDO));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(
				ISharedImages.IMG_TOOL_UNDO_DISABLED));
		setText(WorkbenchMessages.Workbench_undo);
		setToolTipText(WorkbenchMessages.Workbench_undoToolTip);
 
		// Until the first operation finishes, the label is the plain undo text set above.
		mOperationListener = new OperationListener() {        
            public void operationFinished(Enum actionCode, Object actionParameter, Operation 
        		    operation, TreePosition result) {
                ContentDesignerController controller = getController();
                String title;
                // Falls back to the plain text when there is no controller, nothing to undo or an
                // empty title.
                if (controller != null && controller.canUndo() && 
                		!Utils.isEmpty(controller.getUndoTitle())) {
                    title = WorkbenchMessages.Workbench_undo + " " + controller.getUndoTitle();
                } else {
                    title = WorkbenchMessages.Workbench_undo;
                }
                setText(title);
            }
        
            public void operationExecuted(Operation operation, TreePosition result) {}
        
            public void beforeExecuteOperation() {}
            
            public void afterExecuteOperation() {}
        };
	}

	public void run() {
        // Runs synchronously under a busy cursor and needs a controller to have been set.
        BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
            public void run() {
                getController().undo();
            }
        });
	}

	public void setController(ContentDesignerController controller) {
		// Read before the super call, so this is the previous controller, and the listener is
		// taken off it before it is registered with the new one.
		ContentDesignerController oldController = getController();
		if (oldController != null) {
			oldController.removeOperationListener(mOperationListener);
		}
		super.setController(controller);
		ContentDesignerController newController = getController();
		if (newController != null) {
			newController.addOperationListener(mOperationListener);
		}
	}
}
