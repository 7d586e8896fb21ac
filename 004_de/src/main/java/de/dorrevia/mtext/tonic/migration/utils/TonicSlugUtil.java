/*
 * Turns any string into letters, digits and single underscores: NFKD decomposition splits accented
 * letters into a base letter plus combining marks, and those marks are then dropped.
 */
package de.dorrevia.mtext.tonic.migration.utils;

import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.StringCharacterIterator;

public class TonicSlugUtil {
    private TonicSlugUtil() {
    }

    public static String slugify(String input) {
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFKD);
        StringBuilder result = new StringBuilder();

        if (normalized.isEmpty() ||
                (!Character.isLetter(normalized.charAt(0)) && !Character.isDigit(normalized.charAt(0)))) {
            result.append('_');
        }

        CharacterIterator it = new StringCharacterIterator(normalized);
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            if (Character.isLetterOrDigit(c)) {
                result.append(c);
            } else if (c < '\u0300' || c > '\u0362') {
                if (result.length() == 0 || result.charAt(result.length() - 1) != '_') {
                    result.append("_");
                }
            }
        }

        return result.toString();
    }

}
