/*
 * Sets Basque symbols in initialize(), run from the base constructor. Decimals use a comma,
 * grouping uses a dot, and the default currency is EUR.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in eu (Basque).
 */
public class NumberValueConstantsImpl_eu extends NumberValueConstantsImpl
{

  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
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
    // The percent sign leads here and a no-break space follows it, so 0.25 gives %, a space, then
    // 25.
    mPercentPattern = "%\u00a0#,##0";
    mPerMill = "\u2030";
    mPlusSign = "+";
  }

}
