package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.resource.DocumentName;

/**
 * Exception class defining that an error occurred accessing a file folder.
 */
public class DocumentFolderNotFoundException extends DocumentStorageException
{

	/**
	 * Constructs an exception the given parameter.
	 * 
	 * @param message message string of exception.
	 * @param localizedMessage localized message of exception.
	 * @param source source that caused exception.
	 */
	public DocumentFolderNotFoundException(String message,
			String localizedMessage, DocumentName source)
	{
		// All values are passed unchanged to DocumentStorageException.
		super(message, localizedMessage, source);
	}

	/**
	 * Constructs an exception the given parameter.
	 * 
	 * @param message message string of exception.
	 * @param localizedMessage localized message of exception.
	 * @param reason original exception causing this exception 
	 * @param source source that caused exception.
	 */
	public DocumentFolderNotFoundException(String message,
			String localizedMessage, Exception reason, DocumentName source)
	{
		super(message, localizedMessage, reason, source);
	}

	/**
	 * Constructs an exception the given parameter.
	 * 
	 * @param reason original exception causing this exception 
	 * @param source source that caused exception.
	 */
	public DocumentFolderNotFoundException(Exception reason, DocumentName source)
	{
		// Passes only the cause and the source; message handling is left to
		// DocumentStorageException.
		super(reason, source);
	}

}
