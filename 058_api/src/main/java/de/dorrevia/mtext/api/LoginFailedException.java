package de.dorrevia.mtext.api;

/**
* This exception occurs, if a user tries to login with an invalid user name or password.
*/
public class LoginFailedException extends MTextException
{

	/**
	 * Default text for the no-argument and Throwable-only constructors.
	 */
	private final static String LOGIN_FAILED_MESSAGE = "Login failed. Invalid user name or password.";

	/**
	* Initialize the exception with the default message.
	*/
	public LoginFailedException()
	{
		this( LOGIN_FAILED_MESSAGE );
	}

	public LoginFailedException( String aMessage )
	{
		super( aMessage );
	}

	public LoginFailedException( String aMessage, Throwable aReason )
	{
		super( aMessage, aReason );
	}

	/**
	 * Keeps the default message. The reason is set as cause, but it appears in getReasons only if
	 * it is an M-Text exception.
	 */
	public LoginFailedException( Throwable aReason )
	{
		super( LOGIN_FAILED_MESSAGE, aReason );
	}

}
