package de.dorrevia.mtext.api;

/**
* Exception occuring when the client configuration or the login provider setup is invalid.
*/
public class ClientConfigurationException extends MTextException
{

	public ClientConfigurationException( String anyMessage )
	{
		super( anyMessage );
	}

	public ClientConfigurationException( String anyMessage, Throwable anyReason )
	{
		super( anyMessage, anyReason );
	}

}
