/*
 * Sets Czech symbols for every inherited field in initialize(), called by the base constructor.
 * Decimals use a comma, grouping uses a no-break space, and the default currency is CZK.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in cs (Czech).
 */
public class NumberValueConstantsImpl_cs extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = "\u00a0";
    mNotANumber = "NaN";
    mCurrencyPattern = "#,##0.00\u00a0\u00A4";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "CZK";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = "\u00a0";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ",";
    mPercent = "%";
    // A no-break space separates the number from the percent sign, so 0.5 shows as 50, a space,
    // then %.
    mPercentPattern = "#,##0\u00a0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
