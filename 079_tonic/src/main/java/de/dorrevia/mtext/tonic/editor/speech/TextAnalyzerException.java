/*
 * Checked exception for analyzer operations, offering the four usual Exception constructors over
 * message and cause.
 */
package de.dorrevia.mtext.tonic.editor.speech;

public class TextAnalyzerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TextAnalyzerException() {
		super();
	}

	public TextAnalyzerException(String message, Throwable cause) {
		super(message, cause);
	}

	public TextAnalyzerException(String message) {
		super(message);
	}

	public TextAnalyzerException(Throwable cause) {
		super(cause);
	}
}
