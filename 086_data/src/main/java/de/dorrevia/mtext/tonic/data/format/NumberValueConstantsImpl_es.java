/*
 * Sets Spanish symbols in initialize(), run from the base constructor. Decimals use a comma,
 * grouping uses a dot, and the default currency is EUR.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in es (Spanish).
 */
public class NumberValueConstantsImpl_es extends NumberValueConstantsImpl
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
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = ".";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ",";
    mPercent = "%";
    // No space stands before the percent sign, unlike de and fr, so 0.25 gives 25%.
    mPercentPattern = "#,##0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
