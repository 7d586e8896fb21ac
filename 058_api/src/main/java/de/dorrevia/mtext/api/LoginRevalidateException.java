/*
 * Unchecked exception for failed login re-validation; its only constructor supplies a fixed
 * message.
 */
package de.dorrevia.mtext.api;

public class LoginRevalidateException extends MTextRuntimeException
{

	public LoginRevalidateException()
	{
		super( "Login re-validation failed. The login credentials are not valid any more. Invalid user name or password." );
	}

}
