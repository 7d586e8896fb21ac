/*
 * Sets the symbols for Spanish as used in Spain in initialize(), run from the base constructor.
 * All seventeen values equal those of es.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in es_ES (Spanish (Spain)).
 */
public class NumberValueConstantsImpl_es_ES extends NumberValueConstantsImpl
{
  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = ".";
    mNotANumber = "NaN";
    // The currency sign trails after a no-break space, so 1234.5 gives 1.234,50, a space, then the
    // sign.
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
