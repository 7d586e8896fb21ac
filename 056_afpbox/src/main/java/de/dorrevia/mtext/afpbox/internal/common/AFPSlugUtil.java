/*
 * Turns text into strings of letters and digits: NFKD splits an accented letter into its base
 * letter plus a combining mark, the mark in U+0300..U+0362 is dropped, and any other character
 * that is not a letter or digit becomes "x".
 */
package de.dorrevia.mtext.afpbox.internal.common;

import java.text.CharacterIterator;
import java.text.Normalizer;
import java.text.StringCharacterIterator;

public class AFPSlugUtil
{
    /**
     * Slugifies the given input string, e.g. converting diacritical marks to basic letters and replacing any other
     * non-alphanumeric character with "x".
     */
    public static String slugify(String input)
    {
        String decomposed = Normalizer.normalize(input, Normalizer.Form.NFKD);
        StringBuilder result = new StringBuilder();

        CharacterIterator it = new StringCharacterIterator(decomposed);
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next())
        {
            // Works on UTF-16 chars, so a character outside the BMP arrives as two surrogates and
            // yields "xx", while letters of other scripts such as Greek pass through unchanged.
            if (Character.isLetterOrDigit(c))
            {
                result.append(c);
            }
            else if (c < 0x0300 || c > 0x0362) // if not combining diacritical marks
            {
                result.append("x");
            }
        }

        return result.toString();
    }

    public static String slugifyFileName(String input)
    {
        String decomposed = Normalizer.normalize(input, Normalizer.Form.NFKD);
        StringBuilder result = new StringBuilder();

        CharacterIterator it = new StringCharacterIterator(decomposed);
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next())
        {
            // Same as slugify but also keeps space, '_', '.' and '-', e.g. "Café-Nr. 1" gives
            // "Cafe-Nr. 1" here and "CafexNrxx1" from slugify.
            if (Character.isLetterOrDigit(c) || " _.-".indexOf(c) >= 0)
            {
                result.append(c);
            }
            else if (c < 0x0300 || c > 0x0362) // if not combining diacritical marks
            {
                result.append("x");
            }
        }

        return result.toString();
    }
}
