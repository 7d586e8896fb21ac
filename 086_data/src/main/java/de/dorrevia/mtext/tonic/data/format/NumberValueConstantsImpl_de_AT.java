/*
 * Sets Austrian German symbols in initialize(), run from the base constructor. Unlike de, it
 * groups digits with a no-break space and puts the currency sign first.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in de_AT (German (Austria)).
 */
public class NumberValueConstantsImpl_de_AT extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = "\u00a0";
    mNotANumber = "NaN";
    // The sign leads and a no-break space follows it, so 1234.5 gives the sign, a space, then 1
    // 234,50.
    mCurrencyPattern = "\u00A4\u00A0#,##0.00";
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
    mPercentPattern = "#,##0\u00a0%";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
