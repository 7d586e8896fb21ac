/*
 * Moves one child model to a new position within a parent property, either to the back, to the
 * front or one step up or down. The moved object is held as a tree path rather than a reference
 * and is resolved against the current root on each call. The path is rebuilt after every move
 * because the object's index changes. Redo records the original index, which is what enables undo.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;

public class ChangeZOrderCommand extends AbstractModelCommand
{
	public enum ChangeZOrderType
	{
		BACK, FRONT, UP, DOWN;
	}

	private final Property mParentProperty;
	private ModelTreePath  mMovedObject;
	private final ChangeZOrderType mChangeType;
	/**
	 * -1 means nothing to undo: it is set by redo and reset by undo.
	 */
	private int mOriginalIndex = -1;
	
	public ChangeZOrderCommand(ModelProvider modelProvider,
			ModelPageTypeProvider page, Property parentProperty,
			BasicModel movedObject, ChangeZOrderType changeType)
	{
		super(getTitle(changeType), modelProvider, page);
		mParentProperty = parentProperty;
		mMovedObject = new ModelTreePath(movedObject);
		mChangeType = changeType;
	}

	static String getTitle(ChangeZOrderType changeType)
	{
		switch (changeType)
		{
			case BACK:
				return Messages.getString("ChangeZOrderCommand.SendToBack");
			case FRONT:
				return Messages.getString("ChangeZOrderCommand.BringToFront");
			case UP:
				return Messages.getString("ChangeZOrderCommand.MoveUp");
			case DOWN:
				return Messages.getString("ChangeZOrderCommand.MoveDown");
			default:
				return "";
		}
	}

	public boolean canExecute()
	{
		int index = mMovedObject.getLeafIndex();
		switch (mChangeType)
		{
			case BACK:
			case DOWN:
				if (index > 0)
					return true;
				return false;
			case FRONT:
			case UP:
				BasicModel parent = resolveParent(mMovedObject);
				// For example, with four children, FRONT and UP are allowed only while the leaf
				// index is below 3.
				if (index < parent.size(mParentProperty) - 1)
					return true;
				return false;
			default:
				return false;
		}
	}

	public boolean canUndo()
	{
		if(mOriginalIndex > -1){
			return true;
		}
		
		return false;
	}
	
	public void execute()
	{
		redo();
	}
	
	public void redo()
	{
		BasicModel parent = resolveParent(mMovedObject);
		BasicModel target = resolve(mMovedObject);
		// The original index is taken again on each redo, so undo always returns the object to
		// where it was before the latest redo.
		mOriginalIndex = parent
				.indexOf(mParentProperty, target);
		
		int newIndex = -1;
		switch (mChangeType)
		{
			case BACK:
				newIndex = 0;
				break;
			case FRONT:
				newIndex = parent.size(mParentProperty) - 1;
				break;
			case UP:
				newIndex = mOriginalIndex + 1;
				break;
			case DOWN:
				newIndex = mOriginalIndex - 1;
				break;
			default:
				break;
		}
		// An index outside the range leaves the order unchanged, but mOriginalIndex is still
		// recorded, so undo then moves the object onto its own position.
		if(newIndex >= 0 && newIndex < parent.size(mParentProperty)){
			parent.move(mParentProperty,
					mOriginalIndex, newIndex);
			// The path is rebuilt from the resolved object because the old leaf index no longer
			// points to it after the move.
			mMovedObject = new ModelTreePath(target);
		}
	}

	public void undo()
	{
		BasicModel parent = resolveParent(mMovedObject);
		BasicModel target = resolve(mMovedObject);
		int index = parent.indexOf(mParentProperty, target);
		parent.move(mParentProperty,
				index, mOriginalIndex);
		mMovedObject = new ModelTreePath(target);
		mOriginalIndex=-1;
	}

}
