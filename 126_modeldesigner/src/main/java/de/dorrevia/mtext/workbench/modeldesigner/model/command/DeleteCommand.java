/*
 * Undoable removal of one model object from its dialog container. execute records the child's
 * index before removing it, and undo re-inserts the child at that index.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.command;

import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;

import org.eclipse.gef.commands.Command;

public class DeleteCommand extends Command 
{
	private final ModelDialogContainerObject mParent;
	private final AbstractModelObject mChild;
	private int mChildIndex;
	
	public DeleteCommand(ModelDialogContainerObject parent, AbstractModelObject child)
	{
		super(Messages.getString("DeleteCommand.CAPTION") ); //$NON-NLS-1$
		mParent = parent;
		mChild = child;
	}
	
	public void execute()
	{
		// The index is captured only in execute, so a redo after an undo reuses it and the child
		// keeps its place.
		mChildIndex = mParent.indexOf(mChild);
		redo();
	}
	
	public void undo()
	{
		mParent.add(mChildIndex, mChild, true);
	}
	
	public void redo()
	{
		mParent.remove(mChild);
	}
}
