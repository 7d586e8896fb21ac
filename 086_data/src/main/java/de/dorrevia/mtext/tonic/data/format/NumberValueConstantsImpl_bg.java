/*
 * Fills every inherited field with Bulgarian symbols in initialize(), called by the base
 * constructor. Grouping uses a no-break space, and the default currency is BGN.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in bg (Bulgarian).
 */
public class NumberValueConstantsImpl_bg extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = "\u00a0";
    mNotANumber = "NaN";
    // The currency sign trails after a no-break space, so 1234.5 gives 1 234,50 and then the sign.
    mCurrencyPattern = "#,##0.00\u00A0\u00A4";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "BGN";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = "\u00a0";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ",";
    mPercent = "%";
    mPercentPattern = "#,##0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
