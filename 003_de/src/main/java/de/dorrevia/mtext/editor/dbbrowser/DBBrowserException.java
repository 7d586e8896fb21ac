/*
 * Checked exception used by the browser, carrying a message and optionally the underlying cause.
 */
package de.dorrevia.mtext.editor.dbbrowser;

/**
 * Exception type of DBBrowse.
 */

public class DBBrowserException extends Exception
{

	public DBBrowserException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DBBrowserException(String message)
	{
		super(message);
	}

}
