/*
 * Offers a combo of locales for a property: a blank entry, a "None" entry, and then each locale
 * that has an installed spell dictionary, sorted by its shown name. The combo labels come from
 * createEntries, and the matching Locale objects are collected in mLocales in the same order, so a
 * combo index selects the locale at that same index. The two converters translate between those
 * indexes and Locale values.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class LocalePropertyDescriptor extends AbstractComboPropertyDescriptor
		implements IPropertyValueConverter {

	private ArrayList<Locale> mLocales = new ArrayList<Locale>();
	
	public LocalePropertyDescriptor(Object id, String displayName) {
		// createEntries is static because it runs before the fields exist; mLocales must mirror
		// its order entry by entry, with null for the blank entry and the no-hyphenation locale
		// for "None".
		super(id, displayName, createEntries());
		mLocales.add(null);
		mLocales.add(Constants.NO_HYPHENATION_LOCALE);
		try {
			Set<Locale> languages = getSortedLocales();
			Iterator<Locale> it = languages.iterator();
			while (it.hasNext()) {
				mLocales.add(it.next());
			}
		} catch (MSpellException e) {
		}
	}
	
	private static Set<Locale> getSortedLocales() throws MSpellException {		
		Set<Locale> languages = CommonPlugin.getInstance().getSpellDictionaryProvider(
				true, false).getInstalledDictionaries();		
		// A TreeSet with this comparator treats two locales with the same shown text as one, so
		// only one of them gets an entry.
		TreeSet<Locale> result = new TreeSet<Locale>(new Comparator() {

			final private Comparator mLexicalComparator = UI.getInstance().getLexicalComparator();
			
			@Override
			public int compare(Object o1, Object o2) {
				// create display text according to displayed entries 
				// in combo box for correct lexical sorting.
				String n1 = getLocaleDisplayText((Locale)o1);
				String n2 = getLocaleDisplayText((Locale)o2);
				return mLexicalComparator.compare(n1, n2);
			}		
		});
		result.addAll(languages);
		
		return result;
	}
	
	/**
	 * Example: a locale with language de and country DE gives "German (Germany)" under an English
	 * default locale; a locale without a country gives just "German".
	 */
	private static String getLocaleDisplayText(Locale locale) {
		String name = locale.getDisplayLanguage();
		String country = locale.getDisplayCountry();
		if (country.length() > 0)
			name += " (" + country + ")";
		return name;
	}
	
	private static String[] createEntries() {

		ArrayList<String> result = new ArrayList<String>();
		result.add("");                                                                  
		result.add(Messages.getString("LocalePropertyDescriptor.None"));
		
		try {
			Set<Locale> languages = getSortedLocales();
			Iterator<Locale> it = languages.iterator();
			while (it.hasNext()) {
				final Locale next = it.next();
				result.add(getLocaleDisplayText(next));
			}
		} catch (MSpellException e) {
		}		
		
		return result.toArray(new String[result.size()]);
	}
	
	@Override
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
		// A negative index means no selection and maps to null, as does index 0, the blank entry.
		int idx = ((Integer)value).intValue();
		return (idx < 0) ? null
				: (Object)mLocales.get(idx);
	}

	@Override
	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {		
		// A locale not in the list gives -1; null gives 0, the blank entry.
		int idx = mLocales.indexOf(value);		
		return Integer.valueOf(idx);
	}
}
