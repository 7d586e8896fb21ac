/*
 * Sets Luxembourg French symbols in initialize(), run from the base constructor. Unlike fr, both
 * plain and monetary grouping use a dot.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in fr_LU (French (Luxembourg)).
 */
public class NumberValueConstantsImpl_fr_LU extends NumberValueConstantsImpl
{

  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    // With dot grouping, 1234.5 gives 1.234,50, then a no-break space and the currency sign.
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
