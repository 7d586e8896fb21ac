/*
 * Sets British English symbols in initialize(), run from the base constructor. They are identical
 * to en except that the default currency code is GBP.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in en_GB (English (United Kingdom)).
 */
public class NumberValueConstantsImpl_en_GB extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ".";
    mGroupingSeparator = ",";
    mNotANumber = "NaN";
    mCurrencyPattern = "\u00A4#,##0.00";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "GBP";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = ",";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ".";
    mPercent = "%";
    // No space stands before the percent sign here, unlike the French and German classes, so 0.25
    // gives 25%.
    mPercentPattern = "#,##0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
