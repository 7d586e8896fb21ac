/*
 * Sets Swiss German symbols in initialize(), run from the base constructor. Decimals use a dot,
 * grouping uses U+2019 (right single quotation mark), and the default currency is CHF.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in de_CH (German (Switzerland)).
 */
public class NumberValueConstantsImpl_de_CH extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ".";
    mGroupingSeparator = "\u2019";
    mNotANumber = "NaN";
    // The part after the semicolon is the negative subpattern, which puts the minus directly after
    // the sign, so -1234.5 shows as the sign, -, then 1’234.50 with no space.
    mCurrencyPattern = "\u00A4\u00A0#,##0.00;\u00A4-#,##0.00";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "CHF";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = "\u2019";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ".";
    mPercent = "%";
    mPercentPattern = "#,##0\u00a0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
