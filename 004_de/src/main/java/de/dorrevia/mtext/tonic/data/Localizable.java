/*
 * Holds a default string plus optional per-language translations and resolves a language's value
 * by walking up its parent chain. The translation map stays null when no translations are given.
 * Equality, hashing and emptiness consider both the default value and the translations.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@MultiConverter(LocalizableConverter.class)
public class Localizable
{
	private String mValue;

	/**
	 * Null when no translations were given; a later translation for the same language replaces an
	 * earlier one.
	 */
	private final HashMap<Language,String> mTranslations;

	public Localizable(String value, Iterable<Translation> translations)
	{
		// A null default value is rejected here.
		if (value == null)
			throw new NullPointerException();
		mValue = value;
		HashMap<Language,String> translationMap = null;
		if (translations != null)
		{
			Iterator<Translation> it = translations.iterator();
			// The map is only created when at least one translation exists, so otherwise
			// mTranslations stays null.
			if (it.hasNext())
			{
				translationMap = new HashMap<>();
				do
				{
					Translation translation = it.next();
					translationMap.put(translation.getLanguage(), translation.getValue());
				} while (it.hasNext());
			}
		}
		mTranslations = translationMap;
	}

	public Localizable(String defaultValue, Translation... translations)
	{
		mValue = defaultValue;
		HashMap<Language,String> translationMap = null;
		if (translations != null && translations.length > 0)
		{
			translationMap = new HashMap<>();
			for (Translation translation : translations)
			{
				translationMap.put(translation.getLanguage(), translation.getValue());
			}
		}
		mTranslations = translationMap;
	}

	/**
	 * Tries the language itself, then each parent in turn, and returns the first translation
	 * found; with no match or a null language it falls back to the default. Example: with no entry
	 * for a language but one for its parent, the parent's text is returned.
	 */
	public String getValue(Language language)
	{
		if (hasTranslations())
		{
			while (language != null)
			{
				String result = mTranslations.get(language);
				if (result != null)
					return result;
				language = language.getParent();
			}
		}
		return mValue;
	}

	public String getValue()
	{
		return mValue;
	}

	/**
	 * Empty only when the default is null or "" and there are no translations.
	 */
	public boolean isEmpty()
	{
		if (mValue != null && !mValue.isEmpty())
			return false;
		if (mTranslations != null && !mTranslations.isEmpty())
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return mValue;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
		result = prime * result + ((mTranslations == null) ? 0 : mTranslations.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Localizable other = (Localizable)obj;
		if (mTranslations == null)
		{
			if (other.mTranslations != null)
				return false;
		}
		else if (!mTranslations.equals(other.mTranslations))
			return false;
		if (mValue == null)
		{
			if (other.mValue != null)
				return false;
		}
		else if (!mValue.equals(other.mValue))
			return false;
		return true;
	}

	public Iterable<Translation> getTranslations()
	{
		if (mTranslations == null)
			return Collections.emptyList();
		else
		{
			// Each pass wraps a fresh entry-set iterator and produces new Translation objects.
			return new Iterable<Translation>()
			{
				@SuppressWarnings("synthetic-access")
				@Override
				public Iterator<Translation> iterator()
				{
					return new TranslationIterator(mTranslations.entrySet().iterator());
				}
			};
		}
	}

	public boolean hasTranslations()
	{
		return mTranslations != null && !mTranslations.isEmpty();
	}

	/**
	 * Adapts map entries to Translation objects and refuses removal, so translations cannot be
	 * dropped through getTranslations().
	 */
	private static class TranslationIterator implements Iterator<Translation>
	{
		private final Iterator<Map.Entry<Language, String>> mDelegate;

		TranslationIterator(Iterator<Map.Entry<Language, String>> delegate)
		{
			mDelegate = delegate;
		}

		@Override
		public boolean hasNext()
		{
			return mDelegate.hasNext();
		}

		@Override
		public Translation next()
		{
			Map.Entry<Language, String> next = mDelegate.next();
			return new Translation(next.getKey(), next.getValue());
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}
}
