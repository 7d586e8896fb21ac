/*
 * Moves one node of a poly object to a new point. Execute records the node's current point before
 * applying the new one, so undo can restore it. When canExecute is false, execute does nothing.
 */
package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.IVectorGraphicChild;
import de.dorrevia.mtext.workbench.forms.model.PolyObject;

import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

public class MovePolyNodeCommand extends Command implements IDesignerObjectCommand
{
	private PolyObject mModel;
	private final int mNodeIndex;
	private final Point mNewLocation;
	private Point mOldLocation;

	public MovePolyNodeCommand(PolyObject model, int index, Point location)
	{
		this(Messages.getString("MovePolyNodeCommand.CAPTION"), model, index, location);
	}

	public MovePolyNodeCommand(String label, PolyObject model, int index, Point location)
	{
		super(label);

		mModel = model;
		mNodeIndex = index;
		mNewLocation = location;
	}

	@Override
  public void execute()
	{
		if (canExecute())
		{
			// The old location is recorded only here, so undo depends on a prior successful
			// execute.
			mOldLocation = mModel.getPoint(mNodeIndex);
			redo();
		}
	}

	@Override
  public void redo()
	{
		mModel.setPoint(mNewLocation, mNodeIndex);
	}

	@Override
  public void undo()
	{
		mModel.setPoint(mOldLocation, mNodeIndex);
	}

	@Override
  public boolean canExecute()
	{
		// A vector graphic child can be moved only while its parent vector graphic is fixed size.
		// Any other poly object can always be moved.
		if (mModel instanceof IVectorGraphicChild)
		{
			return mModel.getParentVectorGraphicSyntax().isFixedSize();
		}
		else
		{
			return true;
		}
	}

	@Override
  public DesignerObject[] getDesignerObjects()
	{
		return new DesignerObject[] { mModel };
	}

	@Override
  public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
	{
		DesignerObject value = objects.get(mModel);
		// A missing or non-PolyObject replacement keeps the current model.
		if (value instanceof PolyObject)
		{
			mModel = (PolyObject) value;
		}
	}
}
