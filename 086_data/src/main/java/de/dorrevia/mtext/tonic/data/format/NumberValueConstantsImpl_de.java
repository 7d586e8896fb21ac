/*
 * Sets German symbols for all inherited fields in initialize(), run by the base constructor.
 * Decimals use a comma, grouping uses a dot, and the default currency is EUR.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in de (German).
 */
public class NumberValueConstantsImpl_de extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    // The amount comes first and the sign last, so 1234.5 gives 1.234,50, a no-break space, then
    // the sign.
    mCurrencyPattern = "#,##0.00\u00A0\u00A4";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "EUR";
    mExponentialSymbol = "E";
    mInfinity = "\u221E";
    mMinusSign = "-";
    mMonetGroupingSeparator = ".";
    mZeroDigit = "0";
    mScientificPattern = "#E0";
    mMonetSeparator = ",";
    mPercent = "%";
    mPercentPattern = "#,##0\u00a0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
