package de.dorrevia.mtext.tonic.format.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;

import java.util.Collections;

/**
 * Utility class providing methods for int to numbering string conversion.
 */
public class NumberingValueConverter
{
   /**
    * Numbers for Arabic to Roman conversion
    */
   private static final int[]  ARABIC_NUMBERS           = { 1000, 900, 500, 400,
                                                         100, 90, 50, 40, 10, 9, 5, 4, 1 };

   /**
    * Numbers for Arabic to Roman conversion
    */
   private static String[]     ROMAN_NUMBERS            = { "M", "CM", "D", "CD",
                                                         "C", "XC", "L", "XL", "X",
                                                         "IX", "V", "IV", "I" };

   /**
    * Numbers for Arabic to Roman conversion
    */
   private static String[]     ROMAN_NUMBERS_LOWERCASE  = { "m", "cm", "d", "cd",
                                                         "c", "xc", "l", "xl", "x",
                                                         "ix", "v", "iv", "i" };

   /**
    * 26, the number of letters from A to Z.
    */
   private static final int    RANGE_MAX_VALUE          = 'Z' - 'A' + 1;

   /**
    * Converts the passed int value to its String based numbering representation. The conversion method
    * depends on the passed {@link NumberingFormat}:
    * <ul>
    * <li>Arabic numberals: <code>1</code> to <code>"1"</code>
    * <li>Latin alphabet lowercase: <code>1</code> to <code>"a"</code>
    * <li>Latin alphabet uppercase: <code>26</code> to <code>"Z"</code>
    * <li>Roman numberals uppercase: <code>1</code> to <code>"I"</code>
    * <li>Roman numberals lowercase: <code>1</code> to <code>"i"</code>
    * <li>Asterisks: <code>2</code> to <code>"**"</code>
    * </ul>
    * 
    * @param format
    *        The requested number representation. May not be <code>null</code>.
    * @param pattern
    *        The optional numbering pattern. Must fit to the format.
    * @param value
    *        The int value to be converted.
    * @throws IllegalArgumentException
    *         If the user delivers an unsupported {@link NumberingFormat} or a negative value for a
    *         latin alphabet format.
    */
   public static String convert(NumberingFormat format, NumberingPattern pattern, int value) throws IllegalArgumentException
   {
      String result;

      // A null format fails here with a NullPointerException from the enum switch, before the
      // default branch is reached.
      switch (format)
      {
         case ARABIC_NUMERALS:
            result = toArabicNumber(value);
            break;
         case LATIN_ALPHABET_LOWER:
            result = toLatinAlphabet('a', value);
            break;
         case LATIN_ALPHABET_UPPER:
            result = toLatinAlphabet('A', value);
            break;
         case ROMAN_NUMERALS:
            result = toRomanNumber(value, false);
            break;
         case ROMAN_NUMERALS_LOWER:
            result = toRomanNumber(value, true);
            break;
         case ASTERISKS:
            result = toAsterisks(value);
            break;
         default:
            throw new IllegalArgumentException("Unexpected numbering format " + format);
      }

      if (pattern == null)
      {
         return result;
      }
      else
      {
         // The pattern receives the converted value as its only entry.
         return pattern.build(Collections.singletonList(result));
      }
   }

   /**
    * Decimal values are returned unmodified as string.
    */
   private static String toArabicNumber(int value)
   {
      // Negative values keep their minus sign, e.g. -5 gives "-5".
      return String.valueOf(value);
   }

   /**
    * Converts the passed decimal value to its Roman number string representation
    * and returns this String. Uses either lowercase or uppercase Roman numbers
    * depending on the passed boolean.
    */
   private static String toRomanNumber(int value, boolean lowercase)
   {
      String[] romanNumbers = lowercase ? ROMAN_NUMBERS_LOWERCASE : ROMAN_NUMBERS;
      StringBuilder romanResult = new StringBuilder();

      int conversionRemainder = value;
      // Greedy subtraction from the largest symbol, e.g. 1994 gives "MCMXCIV". Values of 0 or less
      // give "", and values of 4000 or more repeat "M" without limit.
      for (int i = 0; i < ARABIC_NUMBERS.length; i++)
      {
         while (conversionRemainder >= ARABIC_NUMBERS[i])
         {
            romanResult.append(romanNumbers[i]);
            conversionRemainder -= ARABIC_NUMBERS[i];
         }
      }

      return romanResult.toString();
   }

   /**
    * Converts the passed value to a string representing the value in the latin alphabet.
    * Values above 26 are represented by several letters (e.g. 27 to "aa"), 0 yields an empty string
    * and negative values are rejected.
    * E.g. value <code>1</code> with <code>firstLetter='a'</code> is converted to <code>"a"</code>.
    * 
    *   @param firstLetter
    *         The character with which the range (e.g. a-z or A-Z) starts.
    */
   private static final String toLatinAlphabet(char firstLetter, int size)
   {
      if (size < 1)
      {
         if (size == 0)
         {
            return "";
         }
         else
         {
            throw new IllegalArgumentException("Unsupported value: " + size);
         }
      }

      StringBuilder sb = new StringBuilder();
      while (size > 0)
      {
         // This is bijective base-26. Decrementing before the modulo maps 1..26 to the 26 letters
         // with no zero digit, and the decremented value also feeds the division. E.g. 28: 27 % 26
         // = 1 gives "b" and 27 / 26 = 1; then 0 gives "a"; the result is "ab".
         int mod = --size % RANGE_MAX_VALUE;
         sb.insert(0, (char) (firstLetter + mod));
         size /= RANGE_MAX_VALUE;
      }

      return sb.toString();
   }

   private static final String toAsterisks(int count)
   {
      switch (count)
      {
         case 1: return "*";
         case 2: return "**";
         case 3: return "***";
         default:
            StringBuilder sb = new StringBuilder();
            // Counts of 0 or less give "".
            for (int i = 0; i < count; i++)
            {
               sb.append('*');
            }
            return sb.toString();
      }
   }

}
