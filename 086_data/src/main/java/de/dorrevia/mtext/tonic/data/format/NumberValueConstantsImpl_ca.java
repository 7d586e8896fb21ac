/*
 * Fills every inherited field with Catalan symbols in initialize(), called by the base
 * constructor. Decimals use a comma, grouping uses a dot, and the default currency is EUR.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in ca (Catalan).
 */
public class NumberValueConstantsImpl_ca extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    // The sign trails after a no-break space; the separators above replace the pattern's comma and
    // dot, so 1234.5 gives 1.234,50 and then the sign.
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
    mPercentPattern = "#,##0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
