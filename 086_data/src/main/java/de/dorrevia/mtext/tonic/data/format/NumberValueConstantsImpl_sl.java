/*
 * Sets the Slovenian number symbols and patterns: a comma for decimals, a dot for grouping, the
 * currency after the amount, and EUR as the default currency.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in sl (Slovenian).
 */
public class NumberValueConstantsImpl_sl extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    mCurrencyPattern = "#,##0.00\u00A0\u00A4";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "EUR";
    // The exponent symbol is a lower-case "e", unlike the "E" of the other languages here. The
    // scientific pattern below still uses "E" as its pattern letter.
    mExponentialSymbol = "e";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = ".";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ",";
    mPercent = "%";
    mPercentPattern = "#,##0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
