/*
 * The three outcomes a check can report for a word.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

public enum SpellCheckResult {
	CORRECT, INCORRECT, PENDING
}
