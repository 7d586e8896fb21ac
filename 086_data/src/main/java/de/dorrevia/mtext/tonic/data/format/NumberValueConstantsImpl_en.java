/*
 * Sets English symbols in initialize(), run from the base constructor. Decimals use a dot,
 * grouping uses a comma, and the default currency is USD.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in en (English).
 */
public class NumberValueConstantsImpl_en extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ".";
    mGroupingSeparator = ",";
    mNotANumber = "NaN";
    // The sign touches the digits, so 1234.5 gives the sign directly followed by 1,234.50.
    mCurrencyPattern = "\u00A4#,##0.00";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "USD";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = ",";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ".";
    mPercent = "%";
    mPercentPattern = "#,##0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
