package de.dorrevia.mtext.workbench.forms.model;

public class PropertyChangeEvent extends ModelEvent {

	/**
	 * Konstruktor
	 * @param ident
	 * @param name
	 * @param source
	 */
	PropertyChangeEvent(int ident, String name, DesignerObject source) {
		super(ident, name, source);
	}

	/**
	 * Konstruktor
	 * @param source
	 */
	public PropertyChangeEvent(DesignerObject source) {
		// The class name is the event name, so all such events share one name under
		// PROPERTY_CHANGE_EVENT_ID.
		super(PROPERTY_CHANGE_EVENT_ID, PropertyChangeEvent.class.getName(), source);
	}

}
