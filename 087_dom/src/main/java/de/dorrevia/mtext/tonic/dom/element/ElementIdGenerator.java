package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

/**
 * Contains the current state of generated element ids. Implementation is subject
 * to change, use method {@link #getGeneratedId()} to generate new ids.
 */
public class ElementIdGenerator implements Context
{
	/**
	 * Starts at 0, so the first id returned is 1.
	 */
	private long mCurrentId = 0;

	/**
	 * Return singleton instance. The singleton is associated with the current {@link ContextRegistry}.
	 */
	public static ElementIdGenerator getInstance()
	{
		// Created on first request and pushed to the registry, so later calls under the same
		// registry share one counter.
		ElementIdGenerator result = ContextRegistry.getInstance().get(ElementIdGenerator.class);
		if(result == null)
		{
			result = new ElementIdGenerator();
			ContextRegistry.getInstance().push(ElementIdGenerator.class, result);
		}
		return result;
	}

	private ElementIdGenerator()
	{
		// singleton
	}

	
	/**
	 * Returns a new unique id.
	 * 
	 * @return Unique number
	 */
	public long getGeneratedId()
	{
		// Ids are unique only within one generator, and therefore within one registry.
		mCurrentId++;
		return mCurrentId;
	}

}
