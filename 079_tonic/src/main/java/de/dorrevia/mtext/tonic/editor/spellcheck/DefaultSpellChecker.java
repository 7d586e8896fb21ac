/*
 * Answers spell-check queries by fetching the dictionary for the requested language from the
 * DictionaryProvider and passing the word check or the correction lookup on to it. A provider that
 * has no dictionary for the language raises DictionaryNotLoadedException, which is a
 * SpellCheckException and so leaves through the declared throws clause. Listeners hear nothing
 * from the two query methods. They are notified only when a subclass calls one of the protected
 * fire methods.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

import java.util.ArrayList;
import java.util.List;

public class DefaultSpellChecker implements SpellChecker {
	private final DictionaryProvider mProvider;
	/**
	 * addListener keeps this list free of duplicates, so each fire method reaches every listener
	 * at most once.
	 */
	private final List<SpellCheckPendingRequestListener> mListeners = new ArrayList<>();

	public DefaultSpellChecker(DictionaryProvider provider) {
		mProvider = provider;
	}

	public DictionaryProvider getDictionaryProvider() {
		return mProvider;
	}

	@Override
	public SpellCheckResult checkWord(Language language, String word) throws SpellCheckException {
		Dictionary dictionary = mProvider.getDictionary(language);
		return dictionary.checkWord(word);
	}

	@Override
	public String[] suggestCorrections(Language language, String misspelledWord) throws SpellCheckException {
		Dictionary dictionary = mProvider.getDictionary(language);
		return dictionary.suggestCorrections(misspelledWord);
	}

	@Override
	public void addListener(SpellChecker.SpellCheckPendingRequestListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(SpellCheckPendingRequestListener listener) {
		mListeners.remove(listener);
	}

	protected void fireWordChecked(Language language, String word, boolean result) {
		for (SpellCheckPendingRequestListener listener : mListeners) {
			listener.wordChecked(language, word, result);
		}
	}

	protected void fireCorrectionsSuggested(Language language, String word, String[] result) {
		for (SpellCheckPendingRequestListener listener : mListeners) {
			listener.correctionsSuggested(language, word, result);
		}
	}

	protected void fireWordCheckFailed(Language language, String message) {
		for (SpellCheckPendingRequestListener listener : mListeners) {
			listener.wordCheckFailed(language, message);
		}
	}

	protected void fireCorrectionsSuggestingFailed(Language language, String message) {
		for (SpellCheckPendingRequestListener listener : mListeners) {
			listener.correctionsSuggestingFailed(language, message);
		}
	}
}
