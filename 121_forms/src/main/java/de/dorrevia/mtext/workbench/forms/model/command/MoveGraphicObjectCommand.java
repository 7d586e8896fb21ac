/*
 * Moves a designer object within a container's children, placing it before a given successor and
 * under the syntax element of a new parent holder. Undo puts it back before the successor it had
 * when the command was built, under the old holder's syntax element. Both directions call
 * GraphicsViewUtils.moveDesignerObject, so execute and redo do the same move.
 * replaceDesignerObjects remaps every stored reference, so later undo or redo acts on the
 * substituted objects.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.views.GraphicsViewUtils;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;

public class MoveGraphicObjectCommand extends Command implements IDesignerObjectCommand
{
	private DesignerObject mObject;
	private DesignerObject mSuccessor;
	private DesignerObject mOldSuccessor;
	private ContainerObject mParent;
	private DesignerObject mNewParentSyntaxHolder;
	private DesignerObject mOldParentSyntaxHolder;

	public MoveGraphicObjectCommand(DesignerObject object, DesignerObject successor, ContainerObject parent,
			DesignerObject newParentSyntaxHolder, DesignerObject oldParentSyntaxHolder)
	{
		super(Messages.getString("MoveElementCommand.Move"));

		mObject = object;
		mSuccessor = successor;
		mParent = parent;

		// The old successor is captured here, before any move, from the parent's current child
		// order. For example, an object at index 2 of three children gives idx 3, which is not
		// below the size, so mOldSuccessor is null.
		List<DesignerObject> elements = mParent.getChildList();
		int idx = elements.indexOf(mObject) + 1;
		mOldSuccessor = idx >= elements.size() ? null : elements.get(idx);

		mNewParentSyntaxHolder = newParentSyntaxHolder;
		mOldParentSyntaxHolder = oldParentSyntaxHolder;
	}

	@Override
  public DesignerObject[] getDesignerObjects()
	{
		// The successor entries may be null.
		return new DesignerObject[] { mObject, mSuccessor, mOldSuccessor, mParent };
	}

	@Override
  public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
	{
		// The map must hold the moved object, both syntax holders and the parent, because those
		// lookups have no null guard and a missing key sets the field to null.
		mObject = objects.get(mObject);
		if (mSuccessor != null)
		{
			mSuccessor = objects.get(mSuccessor);
		}
		if (mOldSuccessor != null)
		{
			mOldSuccessor = objects.get(mOldSuccessor);
		}
		mOldParentSyntaxHolder = objects.get(mOldParentSyntaxHolder);
		mNewParentSyntaxHolder = objects.get(mNewParentSyntaxHolder);
		mParent = (ContainerObject) objects.get(mParent);
	}

	/**
	 * @see org.eclipse.gef.commands.Command#execute()
	 */
	@Override
  public void execute()
	{
		redo();
	}

	@Override
  public void redo()
	{
		GraphicsViewUtils.moveDesignerObject(mObject, mSuccessor, getParentSyntaxElement(mNewParentSyntaxHolder), mParent);
	}

	protected ISyntaxElement getParentSyntaxElement(DesignerObject holder)
	{
		// A root holder supplies its root syntax rather than its own element.
		return holder instanceof DesignerObjectRoot ? ((DesignerObjectRoot) holder).getRootSyntax() : holder.getElement();
	}

	@Override
  public void undo()
	{
		GraphicsViewUtils.moveDesignerObject(mObject, mOldSuccessor, getParentSyntaxElement(mOldParentSyntaxHolder), mParent);
	}
}
