package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.serialize.context.Context;

/**
 * Serves as container for context properties relevant for the insertion of
 * {@link AbstractElement} instances. 
 */
public class ElementInsertionContext implements Context
{
	/**
	 * Fixed at construction, so the flag holds for the whole insertion this context describes.
	 */
	private final boolean mPerformingModelInsertion;

	/**
	 * Whether this insertion is copying model parts
	 * 
	 * @return Flag whether model parts are being inserted
	 */
	public boolean performingModelInsertion()
	{
		return mPerformingModelInsertion;
	}

	public ElementInsertionContext(boolean performingModelInsertion)
	{
		mPerformingModelInsertion = performingModelInsertion;
	}
	
}
