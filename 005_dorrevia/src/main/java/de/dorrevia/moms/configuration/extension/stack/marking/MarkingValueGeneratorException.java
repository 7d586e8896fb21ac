/*
 * Checked exception for marking value generation; its constructors are package-private, so only
 * classes in this package can create it.
 */
package de.dorrevia.moms.configuration.extension.stack.marking;

public class MarkingValueGeneratorException extends Exception {

	private static final long serialVersionUID = 1L;

	MarkingValueGeneratorException( String message ) {
		super( message );
	}

	MarkingValueGeneratorException( String message, Throwable e ) {
		super( message, e );
	}
}
