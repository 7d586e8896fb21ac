package de.dorrevia.mtext.api;

/**
 * Internal error of the formatting engine.
 * It indicates that the measure stack of the formatting engine was overflowed.
 */
public class StkLimitReachedException extends InternalLimitReachedException {
    /**
     * Constructs a <code>StkLimitReachedException</code> with the given message, printer and calling stack.
     *
     * @param message the message describing this exception
     * @param printer the name of the printer that was selected for the document printout
     * @param formattingErrorLocations the stack and nested frame structure at the time of the error
     */
	public StkLimitReachedException(String message, String printer, FormattingErrorLocation[] formattingErrorLocations) {
		// Adds no state of its own; message, printer and error locations go unchanged to
		// InternalLimitReachedException, so only the type marks this overflow.
		super(message, printer, formattingErrorLocations);
	}
}
