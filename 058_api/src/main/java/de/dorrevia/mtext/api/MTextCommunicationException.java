package de.dorrevia.mtext.api;

import java.util.Collection;

/**
* Occurs when a server-client error occurs and the connection cannot be longer used.
*/
public class MTextCommunicationException extends MTextRuntimeException
{

	/**
	 * Only set by the two-string constructor; otherwise null.
	 */
	private String mLocalizedMessage;

	/**
	 * Message and reasons are empty here.
	 */
	public MTextCommunicationException()
	{
	}

	public MTextCommunicationException( String anyMessage )
	{
		super( anyMessage );
	}

	/**
	 * Constructor for passing a message and a localized message.
	 * @param anyMessage the exception message
	 * @param anyLocalizedMessage the localized message
	 */
	public MTextCommunicationException( String anyMessage, String anyLocalizedMessage )
	{
		super( anyMessage );
		mLocalizedMessage = anyLocalizedMessage;
	}

	public String getLocalizedMessage()
	{
		// Falls back to the Throwable behaviour, which returns getMessage, when no localized text
		// was given.
		return mLocalizedMessage == null ? super.getLocalizedMessage() : mLocalizedMessage;
	}
	
	public MTextCommunicationException( String anyMessage, Throwable anyReason )
	{
		// The reason lands in getReasons but is not set as cause, because MTextRuntimeException
		// passes only the message up.
		super( anyMessage, anyReason );
	}

	public MTextCommunicationException( String anyMessage, Collection anyReasons )
	{
		super( anyMessage, anyReasons );
	}
}
