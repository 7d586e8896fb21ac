package de.dorrevia.mtext.workbench.modeldesigner.model.event;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

/**
 * The position or size of the model object changed.
 */
public class SetBoundsEvent extends ModelEvent
{
	public SetBoundsEvent(AbstractModelObject source)
	{
		super(source);
	}
}
