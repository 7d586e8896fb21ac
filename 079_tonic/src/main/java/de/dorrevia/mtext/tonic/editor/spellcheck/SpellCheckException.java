package de.dorrevia.mtext.tonic.editor.spellcheck;

/**
 * Thrown when a word could not be checked or corrections could not be retrieved.
 */
public class SpellCheckException extends Exception {
	private static final long serialVersionUID = 1L;

	public SpellCheckException(String message) {
		super(message);
	}
}
