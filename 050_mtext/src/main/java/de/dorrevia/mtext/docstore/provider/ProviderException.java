/*
 * Signals a provider failure and carries a separate localized message, which getLocalizedMessage
 * returns in place of the plain message.
 */
package de.dorrevia.mtext.docstore.provider;

public class ProviderException extends Exception 
{
	private static final long serialVersionUID = 8494716666268072609L;

	private final String mLocalizedMessage;
	
	public ProviderException(String message, String localizedMessage)
	{
		super(message);
		mLocalizedMessage = localizedMessage;
	}
	
	public ProviderException(Throwable cause)
	{
		super(cause);
		mLocalizedMessage = cause.getLocalizedMessage();
	}
	
	public ProviderException(String message, String localizedMessage, Throwable cause)
	{
		super(message, cause);
		
		mLocalizedMessage = localizedMessage;
	}

	/**
	 * Returns whatever the constructor stored, even null, whereas Throwable's default falls back
	 * to getMessage().
	 */
	@Override
	public String getLocalizedMessage()
	{
		return mLocalizedMessage;
	}
	
}
