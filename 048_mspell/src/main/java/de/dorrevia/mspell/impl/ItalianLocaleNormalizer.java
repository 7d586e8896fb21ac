/*
 * Splits a word at its first apostrophe, when that apostrophe is neither the first nor the last
 * character, into one pair such as "l'" and "amico" for "l'amico"; otherwise the list stays empty.
 */
package de.dorrevia.mspell.impl;

import java.util.ArrayList;
import java.util.List;

public class ItalianLocaleNormalizer implements LocaleNormalizer {

    @Override
    public List<String[]> normalizeLocaleSpecific(String word) {
        List<String[]> result = new ArrayList<String[]>();

        int idx = word.indexOf('\'');
        if (idx > 0 && idx != word.length() - 1) {
            String[] array = new String[2];
            array[0] = word.substring(0, idx + 1);
            array[1] = word.substring(idx + 1);
            result.add(array);
        }

        return result;
    }
}
