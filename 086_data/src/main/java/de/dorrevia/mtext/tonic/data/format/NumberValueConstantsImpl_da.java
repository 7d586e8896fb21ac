/*
 * Sets Danish symbols for all seventeen inherited fields in initialize(), which the base
 * constructor runs. Decimals use a comma, grouping uses a dot, and the default currency is DKK.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in da (Danish).
 */
public class NumberValueConstantsImpl_da extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    mCurrencyPattern = "#,##0.00\u00a0\u00a4";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "DKK";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = ".";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ",";
    mPercent = "%";
    // A no-break space sits between the number and the percent sign, so 0.25 shows as 25, a space,
    // then %.
    mPercentPattern = "#,##0\u00a0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
