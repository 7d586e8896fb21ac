package de.dorrevia.mtext.util.streamio;

/**
 * Base of the read and write errors of StreamRW. It carries either a message, optionally with a
 * cause, or an error code such as the ERR_ values in StreamRW.
 */
public class StreamException extends Exception
{
	private int mCode;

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
		mCode = iCode;
	}

	/** The error code given at construction, 0 for an error given by message. */
	public int getCode()
	{
		return mCode;
	}

	public StreamException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
