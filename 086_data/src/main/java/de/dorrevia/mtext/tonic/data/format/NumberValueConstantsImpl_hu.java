/*
 * Sets the Hungarian number symbols and patterns: a comma for decimals, a no-break space for
 * grouping, and HUF as the default currency.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in hu (Hungarian).
 */
public class NumberValueConstantsImpl_hu extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    // Grouping uses a no-break space. For example, 1234567.5 with the decimal pattern gives "1 234
    // 567,5", and the groups stay on one line.
    mGroupingSeparator = "\u00A0";
    mNotANumber = "NaN";
    mCurrencyPattern = "#,##0.00\u00A0\u00A4";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "HUF";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = "\u00A0";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ",";
    mPercent = "%";
    mPercentPattern = "#,##0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
