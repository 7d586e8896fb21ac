/*
 * Dictionary that accepts every word as correct and never offers corrections;
 * ResourceLoadDictionaryProvider stores it for a language whose real dictionary failed to load.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

/**
 * Single dedicated dictionary used for empty dictionaries for a language
 *
 */
public class EmptyDictionary implements Dictionary {
	private final Language mLanguage;

	public EmptyDictionary() {
		this(Language.fromString(""));
	}

	public EmptyDictionary(Language language) {
		mLanguage = language;
	}

	@Override
	public SpellCheckResult checkWord(String word) {
		return SpellCheckResult.CORRECT;
	}

	@Override
	public String[] suggestCorrections(String misspelledWord) {
		// Returns a new empty array rather than null, so callers can loop over the result without
		// a null check.
		return new String[0];
	}

	@Override
	public Language getLanguage() {
		return mLanguage;
	}
}
