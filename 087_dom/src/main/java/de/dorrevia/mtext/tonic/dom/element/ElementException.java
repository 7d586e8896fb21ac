package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;

/**
 * Signals erroneous or illegal document state regarding an {@link Element}
 * instance.
 */
public class ElementException extends DOMVisitorException
{
	private static final long serialVersionUID = 1L;
	private final AbstractElement mElement;
	private String mPropertyID;

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            {@link AbstractElement} whose document tree is affected by the exception
	 * @param key
	 *            Error message
	 * @param propertyId ID of the affected property, may be null
	 */
	public ElementException(AbstractElement element, String key, String propertyId)
	{
		// The property id is set only here. The other constructors leave it null.
		this(element, key);
		mPropertyID = propertyId;
	}

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            {@link AbstractElement} whose document tree is affected by the exception
	 * @param key
	 *            Error message
	 */
	public ElementException(AbstractElement element, String key)
	{
		this(element, key, (Throwable) null);
	}

	/**
	 * Constructor.
	 * 
	 * @param element
	 *            {@link AbstractElement} whose document tree is affected by the exception
	 * @param key
	 *            Error message
	 * @param cause
	 *            throwable cause
	 */
	public ElementException(AbstractElement element, String key, Throwable cause)
	{
		// The element may be null, and getMessage then adds no prefix.
		super(key, cause);
		mElement = element;
	}

	/**
	 * Prefixes the message with the log id of the affected element, if any.
	 * 
	 * @return Human-readable decription of the error
	 */
	@Override
	public String getMessage()
	{
		// Example: log id "P1" and message "bad" give "P1: bad".
		String elementLogId = (mElement != null ?  mElement.getLogId() + ": " : "");
		return elementLogId + super.getMessage();
	}

	/**
	 * Returns the message without the element prefix.
	 */
	@Override
	public String getLocalizedMessage()
	{
		// Throwable.toString uses getLocalizedMessage, so it shows the message without the element
		// prefix.
		return super.getMessage();
	}

	public AbstractElement getElement()
	{
		return mElement;
	}

	/**
	 * Returns the property id where the error occurred.
	 * 
	 * @return Property ID of the affected {@link Property}, may be null
	 */
	public String getPropertyID()
	{
		return mPropertyID;
	}
}
