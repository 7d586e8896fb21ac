package de.dorrevia.mtext.workbench.modeldesigner.model.event;

import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;

/**
 * A change of a model object of the model designer, passed to its ModelListeners.
 */
public abstract class ModelEvent
{
	private final AbstractModelObject mSource;

	protected ModelEvent(AbstractModelObject source)
	{
		mSource = source;
	}
}
