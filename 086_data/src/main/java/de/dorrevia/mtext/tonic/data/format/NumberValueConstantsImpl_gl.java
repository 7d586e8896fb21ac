/*
 * Sets the Galician number symbols and patterns: a comma for decimals, a dot for grouping, the
 * currency sign before the amount, and EUR as the default currency.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in gl (Galician).
 */
public class NumberValueConstantsImpl_gl extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    // The currency sign comes before the amount with no space. For example, 1234.5 gives
    // "¤1.234,50" with these separators.
    mCurrencyPattern = "\u00A4#,##0.00";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "EUR";
    mExponentialSymbol = "E";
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
