/*
 * Adapts one element to the serialization Context interface so that style problems reported
 * through handleException become an ElementStyleException and go to ElementException's global
 * handler.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.serialize.context.Context;

public class ElementStyleContext implements Context
{
	private final AbstractElement mElement;
	
	public ElementStyleContext(AbstractElement element)
	{
		mElement = element;
	}
	
	public Element getElement()
	{
		return mElement;
	}
	
	public void handleException(String message)
	{
		ElementException elementException = new ElementStyleException(mElement, message, "Parent");
		ElementException.globalHandler(elementException);
	}
}
