/*
 * Sets the Italian number symbols and patterns: a comma for decimals, a dot for grouping, the
 * currency after the amount, and EUR as the default currency.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in it (Italian).
 */
public class NumberValueConstantsImpl_it extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    // For example, 1234.5 gives "1.234,50 ¤", with a no-break space before the currency sign.
    mCurrencyPattern = "#,##0.00\u00A0\u00A4";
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
