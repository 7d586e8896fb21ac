package de.dorrevia.mtext.util.streamio;

/**
 * Base of the read and write errors of StreamRW. It carries either a message, optionally with a
 * cause, or an error code such as the ERR_ values in StreamRW.
 */
public class StreamException extends Exception
{
	public StreamException()
	{}

	public StreamException( String message )
	{
		super( message );
	}

	/**
	 * The code becomes part of the message, e.g. "Stream error 101".
	 */
	public StreamException( int iCode )
	{
		super( "Stream error " + iCode );
	}

	public StreamException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
