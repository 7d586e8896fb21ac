/*
 * Sets the Swiss Italian number symbols and patterns: a dot for decimals, an apostrophe-like mark
 * for grouping, and CHF as the default currency.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in it_CH (Italian (Switzerland)).
 */
public class NumberValueConstantsImpl_it_CH extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ".";
    mGroupingSeparator = "\u2019";
    mNotANumber = "NaN";
    // The second subpattern sets negatives apart. For example, -1234.5 gives "¤-1’234.50", with no
    // space, while positives get a no-break space after the sign.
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
    mPercentPattern = "#,##0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
