/*
 * Pairs one enumerable value with its display text, has no setters, and is built and searched by
 * TranslationEnumerableObjectHelper.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

public class TranslatedEnumerableValue<T>
{
	private String mTranslation;
	private T mValue;

	protected TranslatedEnumerableValue(T value, String translation)
	{
		mValue = value;
		mTranslation = translation;
	}

	public String getTranslation()
	{
		return mTranslation;
	}

	public T getValue()
	{
		return mValue;
	}
}
