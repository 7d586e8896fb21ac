/*
 * Sets Swiss French symbols in initialize(), run from the base constructor. Decimals use a comma,
 * grouping uses a no-break space, and the default currency is CHF.
 */
package de.dorrevia.mtext.tonic.data.format;

/**
 * NumberConstants in fr_CH (French (Switzerland)).
 */
public class NumberValueConstantsImpl_fr_CH extends NumberValueConstantsImpl
{

  @Override
  public void initialize()
  {
    mDecimalSeparator = ",";
    mGroupingSeparator = "\u00a0";
    mNotANumber = "NaN";
    // After the semicolon comes an explicit negative subpattern with a leading minus and a
    // trailing sign, so -1234.5 gives -1 234,50, a no-break space, then the sign.
    mCurrencyPattern = "#,##0.00\u00A0\u00A4;-#,##0.00\u00A0\u00A4";
    mDecimalPattern = "#,##0.###";
    mDefCurrencyCode = "CHF";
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
