/*
 * Event with id 2 raised for a bounds change of its source object.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.events;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

public class SetBoundsEvent extends ModelEvent
{
	public SetBoundsEvent(AbstractDesignerObject source)
	{
		super(SET_BOUNDS_EVENT_ID, SetBoundsEvent.class.getName(), source);
	}
}
