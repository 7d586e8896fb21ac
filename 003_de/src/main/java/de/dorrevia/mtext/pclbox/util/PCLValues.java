/*
 * Converts PCL numeric parameter text into numbers. The text must be an optional sign, digits and
 * an optional fraction, and null or empty text gives zero. The int and float forms both go through
 * parseDouble.
 */
package de.dorrevia.mtext.pclbox.util;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.regex.Pattern;

@SuppressFBWarnings(value = "SECRD")
public class PCLValues
{
  /**
   * Accepts forms such as "12", "-.5" and "5.", but no exponent. The empty string, "." and a lone
   * sign also match.
   */
  private static final Pattern REGEX_DOUBLE = Pattern.compile("[+-]?[0-9]*+(\\.[0-9]*+)?");

  private PCLValues()
  {
  }

  public static boolean startsWithSign(String s) throws PCLException
  {
    boolean result;
    if (s == null || s.isEmpty())
    {
      result = false;
    }
    else
    {
      char c;
      c = s.charAt(0);

      result = c == '+' || c == '-';
    }

    return result;
  }

  /**
   * Math.round rounds half up, so "2.5" gives 3 and "-2.5" gives -2.
   */
  public static int parseInt(String s) throws PCLException
  {
    return (int) Math.round(parseDouble(s));
  }

  public static float parseFloat(String s) throws PCLException
  {
    return (float) parseDouble(s);
  }

  public static double parseDouble(String s) throws PCLException
  {
    double result;
    if (s == null || s.isEmpty())
    {
      result = 0.0;
    }
    else
    {
      if (!REGEX_DOUBLE.matcher(s).matches())
        throw new PCLDataException(String.format("Invalid PCL number format: \"%s\"", s));

      // ".", or a lone sign with or without ".", passes the pattern, but Double.parseDouble rejects
      // it, so it maps to zero.
      String unsigned = startsWithSign(s) ? s.substring(1) : s;
      if (unsigned.isEmpty() || unsigned.equals("."))
      {
        result = 0.0;
      }
      else
      {
        result = Double.parseDouble(s);
      }
    }

    return result;
  }
}
