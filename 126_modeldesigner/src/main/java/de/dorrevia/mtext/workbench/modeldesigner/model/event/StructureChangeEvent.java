package de.dorrevia.mtext.workbench.modeldesigner.model.event;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

/**
 * Children were added to or removed from the model object.
 */
public class StructureChangeEvent extends ModelEvent
{
	private final int mOldChildCount;
	private final int mNewChildCount;

	public StructureChangeEvent(AbstractModelObject source, int oldChildCount, int newChildCount)
	{
		super(source);
		mOldChildCount = oldChildCount;
		mNewChildCount = newChildCount;
	}
}
