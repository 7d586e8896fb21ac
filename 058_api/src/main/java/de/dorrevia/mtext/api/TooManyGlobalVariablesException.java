package de.dorrevia.mtext.api;

/**
 * Internal error of the formatting engine.
 * In layout and functions scripts it is possible to have global variables kept during service runtime, i.e. for several calls within the same document and/or page and/or function invocations.   
 * This Exception will be thrown when too many global variables are used in a layout script or a function script. 
 *  
 */
public class TooManyGlobalVariablesException extends InternalLimitReachedException {

    /**
     * Constructs a <code>TooManyGlobalVariablesException</code> with the given message, printer and calling stack.
     *
     * @param message the message describing this exception
     * @param printer the name of the printer that was selected for the document printout
     * @param formattingErrorLocations the stack and nested frame structure at the time of the error
     */
	public TooManyGlobalVariablesException(String message, String printer, FormattingErrorLocation[] formattingErrorLocations) {
		// Carries no limit value or variable name; message, printer and error locations go
		// unchanged to InternalLimitReachedException, so callers can tell this case apart only by
		// its type.
		super(message, printer, formattingErrorLocations);
	}
}
