/*
 * Sets the symbols for French as used in France in initialize(), run from the base constructor.
 * All values equal those of fr, and each is written out here rather than inherited.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in fr_FR (French (France)).
 */
public class NumberValueConstantsImpl_fr_FR extends NumberValueConstantsImpl
{

  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = "\u00a0";
    mNotANumber = "NaN";
    // The sign trails the amount, so 1234.5 gives 1 234,50 and then a no-break space and the sign.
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
