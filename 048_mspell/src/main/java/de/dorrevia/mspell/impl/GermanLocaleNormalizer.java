/*
 * Produces an alternative form of a compound word by removing a trailing "s" from the parts before
 * its last part.
 */
package de.dorrevia.mspell.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Locale specific normalizer for German locale de.
 */
public class GermanLocaleNormalizer implements LocaleNormalizer {

    @Override
    public List<String[]> normalizeLocaleSpecific(String word) {
        // Splits at '-' or '/', and every token except the last loses one trailing "s", e.g.
        // "Arbeits-Platz" gives ["Arbeit","Platz"]. The list is empty when no such token ends in
        // "s". "Arbeits-" splits into one token because split drops trailing empty strings, so the
        // else branch handles it and gives ["Arbeit"].
        List<String[]> result = new ArrayList<String[]>();
        String[] tokens = word.split("[-/]");
        if (tokens.length > 1) {
            boolean found = false;
            int n = tokens.length - 1;
            for (int i = 0; i < n; ++i) {
                if (!tokens[i].endsWith("s")) continue;
                found = true;
                tokens[i] = tokens[i].substring(0, tokens[i].length() - 1);
            }
            if (found) {
                result.add(tokens);
            }
        } else if (word.endsWith("s-")) {
            result.add(new String[]{word.substring(0, word.length() - 2)});
        }
        return result;
    }

}
