/*
 * Analyzer exception offering only no-argument and message constructors, so it never carries a
 * cause.
 */
package de.dorrevia.mtext.tonic.editor.speech;

public class TextAnalysisPendingException extends TextAnalyzerException {

	private static final long serialVersionUID = 1L;

	public TextAnalysisPendingException() {
		super();
	}

	public TextAnalysisPendingException(String message) {
		super(message);
	}
}
