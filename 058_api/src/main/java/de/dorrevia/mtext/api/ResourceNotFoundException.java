package de.dorrevia.mtext.api;

/**
* Exception occuring when a resource cannot be found.
*/
public class ResourceNotFoundException extends MTextException
{

	public ResourceNotFoundException( String anyMessage )
	{
		super( anyMessage );
	}

	public ResourceNotFoundException( String anyMessage, Throwable anyReason )
	{
		super( anyMessage, anyReason );
	}

}
