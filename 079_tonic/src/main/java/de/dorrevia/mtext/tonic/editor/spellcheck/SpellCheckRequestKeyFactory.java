/*
 * Builds request keys that use the language of the dictionary the provider actually holds. A child
 * language served by its parent's dictionary therefore gets a key carrying the parent's language.
 */
package de.dorrevia.mtext.tonic.editor.spellcheck;

import de.dorrevia.mtext.tonic.data.Language;

import java.util.function.BiFunction;

public class SpellCheckRequestKeyFactory implements BiFunction<String, Language, SpellCheckRequestKey> {
	private final DictionaryProvider mProvider;

	public SpellCheckRequestKeyFactory(DictionaryProvider provider) {
		mProvider = provider;
	}

	public SpellCheckRequestKey create(String word, Language language) {
		try {
			Dictionary dictionary = (language == null) ? null : mProvider.getDictionary(language);
			if (dictionary != null) {
				language = dictionary.getLanguage();
			}
		} catch (DictionaryNotLoadedException ignore) {
		}
		return new SpellCheckRequestKey(word, language);
	}

	@Override
	public SpellCheckRequestKey apply(String word, Language language) {
		return create(word, language);
	}
}
