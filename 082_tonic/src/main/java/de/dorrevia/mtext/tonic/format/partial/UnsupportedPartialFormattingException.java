/*
 * Checked exception carrying a message and optionally a cause, raised where partial formatting
 * cannot proceed.
 */
package de.dorrevia.mtext.tonic.format.partial;

public class UnsupportedPartialFormattingException extends Exception {

	public UnsupportedPartialFormattingException ( String message )
	{
		super ( message );
	}

	public UnsupportedPartialFormattingException ( String message ,
	    Throwable reason )
	{
		super ( message, reason );
	}

}
