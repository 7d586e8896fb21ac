/*
 * Holds one locale's number symbols and patterns in protected fields and serves them through the
 * NumberConstants accessors. The no-argument constructor calls initialize(), which is empty here.
 * Locale subclasses override it to assign the fields, so with the base class alone every accessor
 * returns null. The copy constructor takes every field from another instance without calling
 * initialize(). The two setters then let a caller change the decimal or grouping separator on that
 * copy while the source keeps its values.
 */
package de.dorrevia.mtext.tonic.data.format;

import com.google.gwt.i18n.client.constants.NumberConstants;

import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class NumberValueConstantsImpl implements NumberConstants
{
    public static final Logger LOGGER = StaticLoggerFactory.getLogger(NumberValueConstantsImpl.class);

    protected String            mNotANumber;

    protected String            mDecimalSeparator;
    protected String            mGroupingSeparator;

    protected String            mCurrencyPattern;
    protected String            mDecimalPattern;
    protected String            mDefCurrencyCode;
    protected String            mExponentialSymbol;
    protected String            mInfinity;
    protected String            mMinusSign;
    protected String            mMonetGroupingSeparator;
    protected String            mScientificPattern;
    protected String            mZeroDigit;
    protected String            mMonetSeparator;
    protected String            mPercentPattern;
    protected String            mPerMill;
    protected String            mPlusSign;
    protected String            mPercent;

    public NumberValueConstantsImpl()
    {
        // initialize() runs from this constructor before any subclass field initializers, so
        // overriding classes must set state only through the inherited fields, as the locale
        // classes do.
        initialize();
    }

    /**
     * Copies all seventeen fields one by one, so a newly added field must also be copied here or
     * copies will return null for it; a null argument throws NullPointerException.
     */
    public NumberValueConstantsImpl(final NumberValueConstantsImpl toCopy)
    {
        mNotANumber = toCopy.mNotANumber;

        mDecimalSeparator = toCopy.mDecimalSeparator;
        mGroupingSeparator =toCopy.mGroupingSeparator;

        mCurrencyPattern = toCopy.mCurrencyPattern;
        mDecimalPattern = toCopy.mDecimalPattern;
        mDefCurrencyCode = toCopy.mDefCurrencyCode;
        mExponentialSymbol = toCopy.mExponentialSymbol;
        mInfinity = toCopy.mInfinity;
        mMinusSign = toCopy.mMinusSign;
        mMonetGroupingSeparator = toCopy.mMonetGroupingSeparator;
        mScientificPattern = toCopy.mScientificPattern;
        mZeroDigit =toCopy.mZeroDigit;
        mMonetSeparator = toCopy.mMonetSeparator;
        mPercentPattern = toCopy.mPercentPattern;
        mPerMill = toCopy.mPerMill;
        mPlusSign = toCopy.mPlusSign;
        mPercent = toCopy.mPercent;
    }

    /**
     * Empty hook that subclasses override to fill the fields; it is not called by the copy
     * constructor.
     */
    protected void initialize()
    {
    }

    public String notANumber()
    {
        return mNotANumber;
    }

    @Override
    public String currencyPattern()
    {
        return mCurrencyPattern;
    }

    public String decimalPattern()
    {
        return mDecimalPattern;
    }

    @Override
    public String decimalSeparator()
    {
        return mDecimalSeparator;
    }

    /**
     * Changes only the plain decimal separator, while monetarySeparator() keeps its own value.
     */
    public void setDecimalSeparator(final String decimalSeparator)
    {
        mDecimalSeparator = decimalSeparator;
    }

    @Override
    public String defCurrencyCode()
    {
        return mDefCurrencyCode;
    }

    public String exponentialSymbol()
    {
        return mExponentialSymbol;
    }

    /**
     * Delegates to currencyPattern(), so a subclass that overrides currencyPattern() changes this
     * result too.
     */
    public String globalCurrencyPattern()
    {
        return currencyPattern();
    }

    @Override
    public String groupingSeparator()
    {
        return mGroupingSeparator;
    }

    /**
     * Changes only plain grouping; monetaryGroupingSeparator() keeps its own field.
     */
    public void setGroupingSeparator(final String groupingSeparator)
    {
        mGroupingSeparator =groupingSeparator;
    }

    public String infinity()
    {
        return mInfinity;
    }

    public String minusSign()
    {
        return mMinusSign;
    }

    public String monetaryGroupingSeparator()
    {
        return mMonetGroupingSeparator;
    }

    public String monetarySeparator()
    {
        return mMonetSeparator;
    }

    public String percent()
    {
        return mPercent;
    }

    public String percentPattern()
    {
        return mPercentPattern;
    }

    public String perMill()
    {
        return mPerMill;
    }

    public String plusSign()
    {
        return mPlusSign;
    }

    public String scientificPattern()
    {
        return mScientificPattern;
    }

    /**
     * Also delegates to currencyPattern(), so the simple, global and plain currency patterns are
     * always the same string.
     */
    public String simpleCurrencyPattern()
    {
        return currencyPattern();
    }

    public String zeroDigit()
    {
        return mZeroDigit;
    }

}
