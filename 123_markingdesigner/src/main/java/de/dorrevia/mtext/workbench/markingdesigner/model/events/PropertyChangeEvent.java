/*
 * Event fired when a property of a designer object changes, e.g. after a paste.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.events;

import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

public class PropertyChangeEvent extends ModelEvent
{	
	/**
	 * Lets subclasses in this package reuse the class with a different id and name.
	 */
	PropertyChangeEvent(int ident, String name, AbstractDesignerObject source)
	{
		super(ident, name, source);
	}
	
	public PropertyChangeEvent(AbstractDesignerObject source)
	{
		super(PROPERTY_CHANGE_EVENT_ID, PropertyChangeEvent.class.getName(), source);
	}
}
