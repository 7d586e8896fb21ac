/*
 * Checked exception for a failed listing of resource information. Its constructors hand the
 * message, a single cause or a reason collection straight to MTextException.
 */
package de.dorrevia.mtext.api;

import java.util.Collection;

/**
* Exception occuring when listing resource information fails.
*/
public class ListResourceInformationException extends MTextException
{

	public ListResourceInformationException()
	{
	}

	public ListResourceInformationException( String anyMessage )
	{
		super( anyMessage );
	}

	public ListResourceInformationException( String anyMessage, Throwable anyReason )
	{
		super( anyMessage, anyReason );
	}

	public ListResourceInformationException( String anyMessage, Collection anyReasons )
	{
		super( anyMessage, anyReasons );
	}

}
