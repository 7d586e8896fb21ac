/*
 * Chains several I18N sources and answers each lookup from the first source that yields a non-null
 * text, in the order the sources were added.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;

import java.util.ArrayList;
import java.util.List;

public class MultipleI18N extends I18N {
	private final List<I18N> mI18Ns = new ArrayList<>();

	/**
	 * The superclass gets null arguments, so every lookup is served by the delegates below. Null
	 * entries and a null array are ignored.
	 */
	public MultipleI18N(I18N... i18Ns) {
		super(null, null);
		if (i18Ns != null) {
			for (I18N i18n : i18Ns) {
				addI18N(i18n);
			}
		}
	}

	public void addI18N(I18N i18n) {
		if (i18n != null) {
			mI18Ns.add(i18n);
		}
	}

	@Override
	public String getString(String key) {
		// If no delegate has the key, or there are no delegates, the result is null.
		for (I18N i18n : mI18Ns) {
			String text = i18n.getString(key);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	@Override
	public String formatString(String key, String... args) {
		for (I18N i18n : mI18Ns) {
			String text = i18n.formatString(key, args);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	@Override
	public Language getLanguage() {
		// The language of the first delegate counts as the language of the chain.
		return mI18Ns.isEmpty() ? null : mI18Ns.get(0).getLanguage();
	}
}
