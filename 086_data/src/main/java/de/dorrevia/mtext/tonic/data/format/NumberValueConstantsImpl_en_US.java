/*
 * Sets US English symbols in initialize(), run from the base constructor. Every value matches the
 * en class, including USD.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in en_US (English (United States)).
 */
public class NumberValueConstantsImpl_en_US extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ".";
    mGroupingSeparator = ",";
    mNotANumber = "NaN";
    // Unlike de_CH and fr_CH, this pattern has no negative subpattern after a semicolon.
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
