package de.dorrevia.mtext.workbench.modeldesigner.model;

import de.dorrevia.mtext.workbench.modeldesigner.model.event.ModelEvent;

/**
 * Callback for events fired by model objects when they change.
 */
public interface ModelListener
{
	/**
	 * The given event will be fired when the model has changed.
	 * 
	 * @param event model event
	 */
	public void modelChanged(ModelEvent event);
}
