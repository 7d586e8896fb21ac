/*
 * Undo action for the default styles designer, built like the redo action. It copies the command
 * id, id, icons, label and tooltip of the workbench's standard undo, and when run it asks the
 * attached DefaultStylesManager to undo under a busy cursor. A listener registered with the
 * manager renames the action after every finished operation to show the next undoable step. A
 * manager must be attached through setManager before run is used.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.actions;

import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.editor.controller.OperationListener;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.DefaultStylesManager;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchMessages;

public class DesignerUndoAction extends AbstractDefaultStylesDesignerAction
{	
	/**
	 * Kept as one instance so setManager can unregister exactly what it registered earlier.
	 */
	private OperationListener mOperationListener;
	private DefaultStylesManager mManager;
		 
	public DesignerUndoAction()
	{
		
		ActionFactory undo = ActionFactory.UNDO;
		
		setActionDefinitionId(undo.getCommandId());
		setId(undo.getId());
		ISharedImages sharedImages = Workbench.getInstance().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
		setText(WorkbenchMessages.Workbench_undo);
		setToolTipText(WorkbenchMessages.Workbench_undoToolTip);
 	   
 	   mOperationListener = new OperationListener()
 	   {		
 		  @Override
		  public void operationFinished(Enum actionCode, Object actionParameter, Operation operation, TreePosition ref)
 		  {
 			 // The title is the workbench undo text followed by a space and the manager's undo
 			 // title. The bare undo text is used when there is no manager, canUndo is false, or
 			 // the title is empty.
 			 String title;
 			 if ((mManager != null) && mManager.canUndo() && !Utils.isEmpty(mManager.getUndoTitle()))
 			    title = WorkbenchMessages.Workbench_undo + " "+mManager.getUndoTitle();
 			 else
 				title = WorkbenchMessages.Workbench_undo;
 			 setText(title);
 		  }
 		  
 		  // The label reacts only to finished operations, so these callbacks are left empty.
 		  @Override
		  public void operationExecuted(Operation operation, TreePosition ref)
 		  {
 		  }

		  public void beforeExecuteOperation()
 		  {
 		  }

		  public void afterExecuteOperation()
 		  {
 		  }
 	   };    	   
	}

    @Override
    public void run()
	{
	   // BusyIndicator runs the undo right away on this thread and shows a busy cursor until it
	   // returns.
	   BusyIndicator.showWhile(Display.getCurrent(),
			    new Runnable()
	                     {
	                       @Override
						public void run()
	                       {
	                          mManager.undo();
	                       }
	                     });
	}
    
    public void setManager(DefaultStylesManager manager)
    {
       // The old manager loses the listener before the new one gets it, so labels follow only the
       // current manager; null leaves the action detached.
       if (mManager != null)
          mManager.removeOperationListener(mOperationListener);
       mManager = manager;
       if (mManager != null)
          mManager.addOperationListener(mOperationListener);
    }
   
}
