package de.dorrevia.mtext.util.streamio;

/**
 * Carries either a message or an error code such as the ERR_READ values in StreamRW.
 */
public class StreamReadException extends StreamException
{
	public StreamReadException( String message )
	{
		super( message );
	}

	public StreamReadException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public StreamReadException( int iCode )
	{
		super( iCode );
	}
}
