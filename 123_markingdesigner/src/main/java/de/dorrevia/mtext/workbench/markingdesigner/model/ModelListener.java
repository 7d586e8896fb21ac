package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.mtext.workbench.markingdesigner.model.events.ModelEvent;

/**
 * This class is responsible for handling events registered by the ModelObserver class.
 */
public interface ModelListener {

	/**
	 * Notifies the listener that the given event occurred.
	 * 
	 * @param event the event, that happened in the model
	 */
	void modelChanged(ModelEvent event);
}
