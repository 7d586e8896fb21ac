package de.dorrevia.mtext.api;

/**
 * Exception occurred while processing layout frame or printer driver within formatting engine.
 */
public class TonicFormattingFailedException extends FormattingFailedException {

	/**
	 * Constructs a <code>TonicFormattingFailedException</code> with the
	 * given message, printer and calling stack.
	 *
	 * @param message          the message describing this exception
	 * @param printer          the name of the printer that was selected for
	 *                         the document printout
	 * @param errLocationStack this object's calling stack at the time the
	 *                         exception occurred
	 */
	public TonicFormattingFailedException(String message, String printer, FormattingErrorLocation errLocationStack[]) {
		// Only the exception type marks this layout-frame or printer-driver failure; all arguments
		// pass unchanged to FormattingFailedException.
		super(message, printer, errLocationStack);
	}
}
