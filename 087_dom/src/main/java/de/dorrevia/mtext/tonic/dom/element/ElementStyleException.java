/*
 * Marks element exceptions that come from styling; each constructor passes its arguments unchanged
 * to the matching ElementException constructor.
 */
package de.dorrevia.mtext.tonic.dom.element;

public class ElementStyleException extends ElementException
{
	public ElementStyleException(AbstractElement element, String message, String propertyId)
	{
		super(element, message, propertyId);
	}
	
	public ElementStyleException(AbstractElement element, String message, Throwable cause)
	{
		super(element, message, cause);
	}
	
	public ElementStyleException(AbstractElement element, String message)
	{
		super(element, message);
	}


}
