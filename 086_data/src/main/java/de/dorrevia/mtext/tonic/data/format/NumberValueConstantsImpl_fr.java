/*
 * Sets French symbols in initialize(), run from the base constructor. Decimals use a comma, both
 * plain and monetary grouping use a no-break space, and the default currency is EUR.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in fr (French).
 */
public class NumberValueConstantsImpl_fr extends NumberValueConstantsImpl
{

  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = "\u00a0";
    mNotANumber = "NaN";
    // 1234.5 gives 1 234,50 with a no-break space inside it, then another no-break space and the
    // currency sign.
    mCurrencyPattern = "#,##0.00\u00A0\u00A4";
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
