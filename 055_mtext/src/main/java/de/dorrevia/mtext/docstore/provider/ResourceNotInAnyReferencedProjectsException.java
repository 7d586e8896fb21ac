/*
 * A ProviderException subtype for a resource absent from every referenced project. Each
 * constructor only forwards the message, localized message and cause to ProviderException.
 */
package de.dorrevia.mtext.docstore.provider;

public class ResourceNotInAnyReferencedProjectsException extends ProviderException
{
	public ResourceNotInAnyReferencedProjectsException(String message, String localizedMessage)
	{
		super(message, localizedMessage);
	}

	public ResourceNotInAnyReferencedProjectsException(Throwable cause)
	{
		super(cause);
	}

	public ResourceNotInAnyReferencedProjectsException(String message, String localizedMessage,
		Throwable cause)
	{
		super(message, localizedMessage, cause);
	}
}
