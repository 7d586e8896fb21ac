/*
 * Fans out setNode and valueChange events to each registered IValueChangeListener, in the order
 * they were added. startModifyValue and finishModifyValue are not forwarded: they keep the
 * adapter's empty defaults.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper fuer IValueChangeListener, damit diese in einer Liste verwaltet und ueber ein
 * zentrales Objekt gefeuert werden kï¿½nnen.
 * 
 */
public class CompositeValueChangeListener extends ValueChangeListenerAdapter {
	List<IValueChangeListener> mListeners = new ArrayList<IValueChangeListener>();

	@Override
	public void setNode(PropertyChangeEvent propertyChangeEvent) {
		for (IValueChangeListener listener : mListeners) {
			listener.setNode(propertyChangeEvent);
		}
	}

	@Override
	public void valueChange(PropertyChangeEvent propertyChangeEvent) {
		for (IValueChangeListener listener : mListeners) {
			listener.valueChange(propertyChangeEvent);
		}

	}

	public void addListener(IValueChangeListener valueChangeListener) {
		// A listener already in the list, judged by equals, is not added again, so it is notified
		// once per event.
		if (!mListeners.contains(valueChangeListener)) {
			mListeners.add(valueChangeListener);
		}
	}


	/**
	 * Returns false if the listener was not registered.
	 */
	public boolean removeListener(IValueChangeListener p) {
		return mListeners.remove(p);
	}

}
