/*
 * Exception for failed writes in the stream routines; each constructor with arguments hands its
 * message, error code or cause to the superclass.
 */
package de.dorrevia.mtext.util.streamio;

public class StreamWriteException extends StreamException
{
	public StreamWriteException()
	{}
	public StreamWriteException( String message )
	{
		super( message );
	}

	public StreamWriteException( int iCode )
	{
		super( iCode );
	}

	public StreamWriteException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
