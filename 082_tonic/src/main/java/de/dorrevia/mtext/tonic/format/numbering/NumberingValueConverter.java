/*
 * Turns an integer counter into its display text in one of six formats: Arabic, upper or lower
 * Roman, upper or lower Latin letters, or asterisks. A format outside these raises
 * IllegalArgumentException. When a pattern is given, the converted text is passed to it as its
 * only value.
 */
package de.dorrevia.mtext.tonic.format.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;

import java.util.Collections;

public class NumberingValueConverter {

    /**
     * Convert integer value into a level text value.
     *
     * @param value   The numbers value
     * @return a ready to use numbering value text representation
     * @throws IllegalArgumentException If format is not supported or a negative value is given for an alphabetic format
     */
    public static String convert(NumberingFormat format, NumberingPattern pattern, int value) throws IllegalArgumentException {
        String result;
        switch (format) {
            case ARABIC_NUMERALS:
                result = toArabicNumber(value);
                break;

            case ROMAN_NUMERALS:
                result = toRomanNumber(value, false);
                break;

            case ROMAN_NUMERALS_LOWER:
                result = toRomanNumber(value, true);
                break;

            case LATIN_ALPHABET_LOWER:
                result = toLatinAlphabet('a', value);
                break;

            case LATIN_ALPHABET_UPPER:
                result = toLatinAlphabet('A', value);
                break;

            case ASTERISKS:
                result = toAsterisks(value);
                break;

            default:
                throw new IllegalArgumentException("Unexpected numbering format " + format);
        }
        if (pattern == null) {
            return result;
        } else {
            // The pattern receives a one-element list holding the converted text.
            return pattern.build(Collections.singletonList(result));
        }
    }

    // ###################################################
    // Conversions
    //

    private static String toArabicNumber(int value) {
        return String.valueOf(value);
    }

    /**
     * Parallel to the two numeral tables: each index pairs a value with its numeral, in descending
     * order. The subtractive pairs such as 900 and 4 are included so that a greedy pass gives
     * standard numerals.
     */
    private static final int[] ARABIC_NUMBERS = new int[] { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
    private static String[] ROMAN_NUMBERS = new String[] { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
    private static String[] ROMAN_NUMBERS_LOWERCASE = new String[]{"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};

    private static String toRomanNumber(int value, boolean lowercase) {
        String[] romanNumbers = lowercase ? ROMAN_NUMBERS_LOWERCASE : ROMAN_NUMBERS;
        StringBuilder romanResult = new StringBuilder();
        int conversionRemainder = value;

        // Greedy subtraction, for example 14: X leaves 4, then IV leaves 0, giving "XIV". A value
        // of zero or less matches no entry and yields an empty string.
        for (int i = 0; i < ARABIC_NUMBERS.length; i++) {
            while (conversionRemainder >= ARABIC_NUMBERS[i]) {
                romanResult.append(romanNumbers[i]);
                conversionRemainder -= ARABIC_NUMBERS[i];
            }
        }
        return romanResult.toString();
    }

    /**
     * The number of letters from a to z, which is 26.
     */
    private static final int RANGE_MAX_VALUE = 'z' - 'a' + 1;

    private static final String toLatinAlphabet(char firstLetter, int size) {
        // The value can also be beyond a-z (like aa, ab, ac), so it is calculated
        // as a bijective base-26 number.

        if (size < 1) {
            if (size == 0) {
                return "";
            }
            throw new IllegalArgumentException("Unsupported value: " + size);
        }

        StringBuilder sb = new StringBuilder();
        // Bijective base 26, where the decrement before each digit means there is no zero letter.
        // For example, 28 becomes 27, giving 'b' and leaving 1; then 0 gives 'a', so the result is
        // "ab". The value 26 gives "z" and 27 gives "aa".
        while (size > 0) {
            size--;
            int mod = size % RANGE_MAX_VALUE;
            sb.insert(0, (char) (firstLetter + mod));
            size /= RANGE_MAX_VALUE;
        }
        return sb.toString();
    }

    private static final String toAsterisks(int value) {
        // Values 1 to 3 return fixed strings; any other value falls through to the loop below.
        switch(value) {
            case 1 : return "*";
            case 2 : return "**";
            case 3 : return "***";
        }

        // One asterisk per value.
        StringBuilder result = new StringBuilder();
        // Zero or a negative value skips the loop and yields an empty string.
        for (int i = 0; i < value; i++) {
            result.append('*');
        }
        return result.toString();
    }
}
