/*
 * Sets fallback English symbols in initialize(), run from the base constructor: dot decimals,
 * comma grouping and USD. It differs from en only in its currency pattern.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in default (English).
 */
public class NumberValueConstantsImpl_default extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ".";
    mGroupingSeparator = ",";
    mNotANumber = "NaN";
    // The sign comes first and is followed by a no-break space, so 1234.5 gives the sign, a space,
    // then 1,234.50.
    mCurrencyPattern = "\u00A4\u00A0#,##0.00";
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
