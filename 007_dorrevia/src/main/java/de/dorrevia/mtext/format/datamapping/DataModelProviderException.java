package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.api.MTextException;

/**
 * An exception extending {@link MTextException} that can occur in the data model's methods.
 */
@SuppressWarnings("serial")
public class DataModelProviderException extends MTextException
{
	public DataModelProviderException()
	{
		super();
	}

	/**
	 * Constructor.
	 * @param aMessage the message of the exception
	 * @param aCause the cause of the exception
	 */
	public DataModelProviderException(String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
	}

	/**
	 * Constructor.
	 * @param aMessage the message of the exception
	 */
	public DataModelProviderException(String aMessage)
	{
		super(aMessage);
	}

	/**
	 * Constructor.
	 * @param aCause the cause of the exception
	 */
	public DataModelProviderException(Throwable aCause)
	{
		// aCause must not be null. The message is the cause's localized message, which may itself
		// be null.
		super(aCause.getLocalizedMessage(), aCause);
	}
}
