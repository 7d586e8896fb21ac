/*
 * Immutable pair of word and language that serves as a value key; two keys are equal when their
 * words and languages are each equal or each null.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

/**
 * Key of a spell check request: a word in a language. Equality and hash use both.
 */
public class SpellCheckRequestKey {

	private final String mWord;
	private final Language mLanguage;

	public SpellCheckRequestKey(String word, Language language) {
		mWord = word;
		mLanguage = language;
	}

	public String getWord() {
		return mWord;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The language is mixed in before the word with the usual multiplier 31, and a null part
		// counts as 0, so keys that equals treats as the same also hash alike.
		result = prime * result + ((mLanguage == null) ? 0 : mLanguage.hashCode());
		result = prime * result + ((mWord == null) ? 0 : mWord.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		SpellCheckRequestKey other = (SpellCheckRequestKey) obj;
		// A null word matches only another null word; the language is compared the same way below.
		if (mWord == null ? other.mWord != null : !mWord.equals(other.mWord)) {
			return false;
		}
		return mLanguage == null ? other.mLanguage == null : mLanguage.equals(other.mLanguage);
	}
}
