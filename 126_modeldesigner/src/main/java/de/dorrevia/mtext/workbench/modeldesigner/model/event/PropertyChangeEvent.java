package de.dorrevia.mtext.workbench.modeldesigner.model.event;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

/**
 * A visual property of the model object changed.
 */
public class PropertyChangeEvent extends ModelEvent
{
	public PropertyChangeEvent(AbstractModelObject source)
	{
		super(source);
	}
}
