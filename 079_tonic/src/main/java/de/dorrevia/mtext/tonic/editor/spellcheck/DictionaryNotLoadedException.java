/*
 * Thrown when a provider holds no dictionary for a language; it keeps that language for callers to
 * read back.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

public class DictionaryNotLoadedException extends SpellCheckException {
	private static final long serialVersionUID = 8215959633111707141L;

	private final Language mLanguage;

	public DictionaryNotLoadedException(Language language) {
		// The language must not be null, because toString is called on it here.
		super("Dictionary hasn't been loaded yet. Language: " + language.toString());
		mLanguage = language;
	}

	public Language getLanguage() {
		return mLanguage;
	}
}
