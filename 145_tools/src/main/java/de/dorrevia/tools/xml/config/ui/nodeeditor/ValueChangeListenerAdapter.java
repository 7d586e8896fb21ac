package de.dorrevia.tools.xml.config.ui.nodeeditor;

import java.beans.PropertyChangeEvent;

/**
 * adapter if just one method is needed
 * 
 * 
 */
public class ValueChangeListenerAdapter implements IValueChangeListener {

	/**
	 * Empty bodies let subclasses override only what they need. CompositeValueChangeListener does
	 * not forward the two modify callbacks, so these no-ops apply there.
	 */
	@Override
	public void setNode(PropertyChangeEvent propertyChangeEvent) {

	}

	@Override
	public void valueChange(PropertyChangeEvent wrappedEvent) {

	}

	@Override
	public void startModifyValue(PropertyChangeEvent wrappedEvent) {
		// do nothing as default
	}

	@Override
	public void finishModifyValue(PropertyChangeEvent wrappedEvent) {
		// do nothing as default
	}

}
