/*
 * Sets Belgian French symbols in initialize(), run from the base constructor. Every value equals
 * those of the fr class, and each is written out here rather than inherited.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in fr_BE (French (Belgium)).
 */
public class NumberValueConstantsImpl_fr_BE extends NumberValueConstantsImpl
{

  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = "\u00a0";
    mNotANumber = "NaN";
    mCurrencyPattern = "#,##0.00\u00A0\u00A4";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "EUR";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = "\u00a0";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ",";
    mPercent = "%";
    // A no-break space separates the number from the percent sign, so 0.25 gives 25, a space, then
    // %.
    mPercentPattern = "#,##0\u00a0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
