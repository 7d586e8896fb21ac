/*
 * Receives MTextFormatException errors; the second overload also marks whether an error is fatal.
 */
package de.dorrevia.mtext.editor.model;

interface FormattingErrorContext
{
	void addError( MTextFormatException error );
	
	void addError( MTextFormatException error, boolean fatal );
}
