/*
 * Contract for supplying dictionaries per language. Callers can fetch a loaded dictionary, start
 * loading one or add one directly, and listeners learn whether a load succeeded or failed.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

public interface DictionaryProvider {
	public Dictionary getDictionary(Language language) throws DictionaryNotLoadedException;
	/**
	 * Load dictionary for the given language.
	 */
	public void loadDictionary(Language language);
	/**
	 * Add dictionary in memory.
	 */
	public void addDictionary(Dictionary dictionary);

	public void addListener(DictionaryProviderListener listener);

	public void removeListener(DictionaryProviderListener listener);

	public interface DictionaryProviderListener {
		public void dictionaryLoaded(Dictionary dictionary);
		public void dictionaryLoadingFailed(Language language);
	}
}
