/*
 * Holds a default string plus an optional map from Language to translated text, and resolves a
 * value for a language by walking up its parent chain before falling back to the default. The map
 * is null rather than empty when no translations were given, and translations are handed out only
 * as freshly built Translation objects in HashMap order.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A default string value with optional translations per language.
 */
@MultiConverter(LocalizableConverter.class)
public class Localizable {
	
	private String mValue;
	/**
	 * null when no translations were supplied; the constructors never leave an empty map here.
	 */
	private final HashMap<Language, String> mTranslations;
	
	/**
	 * Rejects a null default; a later translation for the same language replaces an earlier one.
	 */
	public Localizable(String value, Iterable<Translation> translations) {
		if (value == null) {
			throw new NullPointerException();
		}
		mValue = value;
		
		HashMap<Language, String> translationMap = null;
		if (translations != null) {
			Iterator<Translation> iterator = translations.iterator();
			if (iterator.hasNext()) {
				translationMap = new HashMap<Language, String>();
				while (iterator.hasNext()) {
					Translation next = iterator.next();
					translationMap.put(next.getLanguage(), next.getValue());
				}
			}
		}
		mTranslations = translationMap;
	}
	
	/**
	 * Unlike the Iterable constructor, accepts a null default value.
	 */
	public Localizable(String defaultValue, Translation... translations) {
		mValue = defaultValue;
		
		HashMap<Language, String> translationMap = null;
		if (translations != null && translations.length > 0) {
			translationMap = new HashMap<Language, String>();
			for (Translation translation : translations) {
				translationMap.put(translation.getLanguage(), translation.getValue());
			}
		}
		mTranslations = translationMap;
	}
	
	/**
	 * Example: with a translation only for a parent language, asking for its child returns the
	 * parent's text; with none anywhere on the chain, the default.
	 */
	public String getValue(Language language) {
		if (hasTranslations()) {
			// fall back through the parent languages until a translation is found
			while (language != null) {
				String result = mTranslations.get(language);
				if (result != null) {
					return result;
				}
				language = language.getParent();
			}
		}
		return mValue;
	}
	
	public String getValue() {
		return mValue;
	}

	/**
	 * Empty only when the default is null or zero-length and there are no translations.
	 */
	public boolean isEmpty() {
		return (mValue == null || mValue.isEmpty()) && (mTranslations == null || mTranslations.isEmpty());
	}

	@Override
	public String toString() {
		return mValue;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
		result = prime
				* result
				+ ((mTranslations == null) ? 0 : mTranslations.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a plain Localizable.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Localizable other = (Localizable) obj;
		if (mTranslations == null) {
			if (other.mTranslations != null) {
				return false;
			}
		} else if (!mTranslations.equals(other.mTranslations)) {
			return false;
		}
		if (mValue == null) {
			if (other.mValue != null) {
				return false;
			}
		} else if (!mValue.equals(other.mValue)) {
			return false;
		}
		return true;
	}

	/**
	 * Each iterator wraps the live map's entries, and removal through it is refused.
	 */
	public Iterable<Translation> getTranslations() {
		if (mTranslations == null) {
			return Collections.emptyList();
		}
		return new Iterable<Translation>() {

			@Override
			public Iterator<Translation> iterator() {
				return new TranslationIterator(mTranslations.entrySet().iterator());
			}
			
		};
	}
	
	public boolean hasTranslations() {
		return mTranslations != null && !mTranslations.isEmpty();
	}
	
	private static class TranslationIterator implements Iterator<Translation> {

		private final Iterator<Map.Entry<Language, String>> mDelegate;
		
		TranslationIterator(Iterator<Map.Entry<Language, String>> delegate) {
			super();
			mDelegate = delegate;
		}

		@Override
		public boolean hasNext() {
			return mDelegate.hasNext();
		}

		@Override
		public Translation next() {
			Map.Entry<Language, String> next = mDelegate.next();
			return new Translation(next.getKey(), next.getValue());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	
	}
	
}
