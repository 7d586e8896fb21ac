/*
 * Final unchecked exception for a closed instance; MTextRuntimeException stores a non-null cause
 * as its single reason.
 */
package de.dorrevia.mtext.api;

public final class MTextInstanceClosedException extends MTextRuntimeException
{

	public MTextInstanceClosedException( String anyMessage )
	{
		super( anyMessage );
	}

	public MTextInstanceClosedException( String anyMessage, Throwable anyReason )
	{
		super( anyMessage, anyReason );
	}

}
