package de.dorrevia.mtext.api;

/**
* This exception occurs if a user's data is correct but he is not allowed to login.
*/
public class LoginDeniedException extends MTextException
{

	/**
	 * Shared by the no-argument constructor.
	 */
	private final static String LOGIN_DENIED_MESSAGE = "Login denied because of unsufficient permission.";

	/**
	* Initialize the exception with the default message.
	*/
	public LoginDeniedException()
	{
		// Delegates so that the message is never null when no text is given.
		this( LOGIN_DENIED_MESSAGE );
	}

	public LoginDeniedException( String aMessage )
	{
		super( aMessage );
	}

}
