/*
 * Sets Luxembourg German symbols in initialize(), run from the base constructor. Its values match
 * de exactly: comma decimals, dot grouping and EUR.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in de_LU (German (Luxembourg)).
 */
public class NumberValueConstantsImpl_de_LU extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    // The two classes hold separate literals, so a change made in de does not carry over here.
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
