package de.dorrevia.mtext.api;

/**
* Exception occures if there is a general problem when accessing meta data.
* @see MetadataNotDefinedException
*/
public class MetadataAccessException extends DocumentRuntimeException
{

	public MetadataAccessException( String anyMessage, Document aDocument,
		Throwable aReason )
	{
		// Passes the document and the reason on to DocumentRuntimeException unchanged.
		super( anyMessage, aDocument, aReason );
	}
}
