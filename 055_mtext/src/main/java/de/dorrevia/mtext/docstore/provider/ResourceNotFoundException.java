/*
 * Signals a provider lookup that found no resource and can carry the path that was looked up. The
 * constructors without a resourcePath argument leave that path null.
 */
package de.dorrevia.mtext.docstore.provider;

public class ResourceNotFoundException extends ProviderException
{
	private final String mResourcePath;

	public ResourceNotFoundException(String message, String localizedMessage)
	{
		super(message, localizedMessage);
		mResourcePath = null;
	}

	public ResourceNotFoundException(String message, String localizedMessage, String resourcePath)
	{
		super(message, localizedMessage);
		mResourcePath = resourcePath;
	}

	public ResourceNotFoundException(Throwable cause)
	{
		super(cause);
		mResourcePath = null;
	}

	public ResourceNotFoundException(String message, String localizedMessage, Throwable cause)
	{
		super(message, localizedMessage, cause);
		mResourcePath = null;
	}

	public ResourceNotFoundException(String message, String localizedMessage, Throwable cause, String resourcePath)
	{
		super(message, localizedMessage, cause);
		mResourcePath = resourcePath;
	}

	/**
	 * @return the path specification of the resource
	 */
	public String getResourcePath()
	{
		// Null unless one of the two constructors taking resourcePath was used, and still null if
		// that argument was null.
		return mResourcePath;
	}
}
