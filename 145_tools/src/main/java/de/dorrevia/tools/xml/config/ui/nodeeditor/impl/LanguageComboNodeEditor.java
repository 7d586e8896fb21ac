/*
 * Builds the combo entries from the locales of installed spelling dictionaries, keeping only those
 * for which UserLanguage gives a short name; that short name becomes the stored value. Labels come
 * from LocaleLabels, with Java display names as fallback, and are sorted by a collator for the
 * default locale. A failure of the dictionary provider yields an empty list.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.localization.UserLanguage;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.tools.xml.config.ui.language.LocaleLabels;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LanguageComboNodeEditor extends ComboNodeEditor
{

	@Override
	protected List<NameValuePair> _resolveEntryNamesAndValues() {
		return getAvailableNamesAndValues();
	}

	private static Locale[] getSpellLanguages() {
		Set<Locale> installedDictionaries;
		try {
			installedDictionaries = CommonPlugin.getInstance().getSpellDictionaryProvider(true, false)
				.getInstalledDictionaries();
		}
		catch(MSpellException e) {
			// A failing dictionary provider leaves the combo empty rather than failing the editor.
			return new Locale[0];
		}
		List<Locale> result = new ArrayList<Locale>(installedDictionaries.size());
		for (Iterator iterator = installedDictionaries.iterator(); iterator.hasNext();) {
			Locale locale = (Locale) iterator.next();
			String string = getNodeValueFromLocale(locale);
			// Locales without a UserLanguage short name are dropped, so they can never be stored
			// in the config.
			if (string != null) {
				result.add(locale);
			}
		}
		return result.toArray(new Locale[result.size()]);
	}

	public static Locale[] getAvailableLocales() {
		return getSpellLanguages();
	}

	private static String getLocaleDisplayName(Locale locale, boolean fullLocaleDisplayName) {
		String result;

		// Full labels use the whole locale string as the LocaleLabels key, for example "de_CH";
		// short labels use only the language, for example "de", with the Java display name of that
		// language as fallback.
		if (fullLocaleDisplayName) {
			String localeString = locale.toString();
			result = LocaleLabels.getString(localeString);
			if (StringUtilities.isEmpty(result)) {
				result = locale.getDisplayName();
			}
		}
		else {
			String language = locale.getLanguage();
			result = LocaleLabels.getString(language);
			if (StringUtilities.isEmpty(result)) {
				Locale locale2 = new Locale(language);
				result = locale2.getDisplayName();
			}
		}

		return result;
	}

	public static List<NameValuePair> getAvailableNamesAndValues() {
		Locale[] availableLocales = getAvailableLocales();

		// Collect languages which are there more than once:
		//
		Set<String> multiLanguages = new HashSet<String>();
		Set<String> languages = new HashSet<String>();
		for (int i = 0; i < availableLocales.length; i++) {
			Locale locale = availableLocales[i];
			String language = locale.getLanguage();
			if (!languages.contains(language)) {
				languages.add(language);
			}
			else {
				multiLanguages.add(language);
			}
		}

		List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>(availableLocales.length);
		for (int i = 0; i < availableLocales.length; i++) {
			Locale locale = availableLocales[i];
			String language = locale.getLanguage();

			String nodeValue = getNodeValueFromLocale(locale);
			if (nodeValue != null) {
				boolean multiLang = multiLanguages.contains(language);
				String displayName = getLocaleDisplayName(locale, multiLang);

				nameValuePairList.add(new NameValuePair(displayName, nodeValue));
			}
		}

		Collections.sort(nameValuePairList, new Comparator<NameValuePair>()
		{
			// Labels are compared by the default locale's collation rules rather than by character
			// codes.
			final Collator mCollator = Collator.getInstance(Locale.getDefault());

			public int compare(NameValuePair o1, NameValuePair o2) {
				return mCollator.compare(o1.getName(), o2.getName());
			}
		});

		return nameValuePairList;
	}

	public static String getNodeValueFromLocale(Locale locale) {
		// For the config files we use the short language name from UserLanguage;
		// locales not supported by UserLanguage return null here:
		//
		String shortName = UserLanguage.getLanguageShortName(locale, null);
		return shortName;
	}
}
