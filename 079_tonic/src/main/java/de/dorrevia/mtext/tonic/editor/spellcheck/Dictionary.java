/*
 * Spell-check contract for a single language: it judges a word, lists corrections for it and names
 * its language.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

public interface Dictionary {
	SpellCheckResult checkWord(String word);
	String[] suggestCorrections(String misspelledWord);
	Language getLanguage();
}
