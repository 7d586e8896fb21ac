/*
 * Builds the combo entries for LanguageComboboxCellEditor from the spell dictionaries currently
 * installed, one entry per locale.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mspell.MSpellException;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.workbench.core.Activator;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class LanguageItemsProvider
{
    protected static List<IconComboboxCellEditorItem> prepareItems()
    {
        List<IconComboboxCellEditorItem> result = new ArrayList<>();
        Set<Locale> loadDictionaries = loadDictionaries();
        // A failed dictionary load yields null here, and the editor then gets an empty list rather
        // than an exception.
        if (loadDictionaries != null)
        {
            for (Locale locale : loadDictionaries)
            {
                // The Language is parsed from the locale's string form, while the entry label uses
                // the locale's display name and the image is the flag for that Language.
                Language language = Language.fromString(locale.toString());
                result.add(new IconComboboxCellEditorItem(locale.getDisplayName(),
                        Activator.getInstance().getLanguageFlagImage(language), language));
            }
        }
        return result;
    }

    /**
     * Loads all linguistic dictionaries currently available
     *
     * @return set of locales for currently available linguistic dictionaries, or null if they could not be loaded
     */
    private static Set<Locale> loadDictionaries()
    {
        try
        {
            return CommonPlugin.getInstance().getSpellDictionaryProvider(false, true).getInstalledDictionaries();
        }
        catch (MSpellException e)
        {
            // The failure is only traced, so the caller sees no error beyond the empty list.
            CommonPlugin.logTrace(null, e.getMessage(), e);
            return null;
        }
    }
}
