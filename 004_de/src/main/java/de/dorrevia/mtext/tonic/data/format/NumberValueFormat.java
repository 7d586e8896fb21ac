/*
 * Parses text into numbers and formats numbers into text, optionally as currency, delegating the
 * digit work to the number formatter from DataUtils. Each operation draws its separators and
 * currency symbol from one of two sources. With locale settings on and a language given, it uses
 * the language's defaults; otherwise it uses the stored separators and currency symbol. format
 * builds the number text, wraps it with the currency symbol in CURRENCY mode, then passes it to
 * the superclass format. parse works in reverse: it strips the trimmed text prefix, then the
 * suffix, then the currency symbol, and only then parses with the chosen separators.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * This class allows to define a number format to define how to parse/build a text from a
 * number.
 */
public class NumberValueFormat extends AbstractTextValueFormat<Number>
{
    public enum NumberValueFormatType
    {
        NUMBER, CURRENCY
    }

    public enum CurrencyFormatType
    {
        BEFORE, BEFORE_WITH_SPACE, AFTER, AFTER_WITH_SPACE;

        public String format(String symbol, String value)
        {
            switch (this)
            {
            case BEFORE:
                return symbol + value;
            case BEFORE_WITH_SPACE:
                return symbol + '\u00A0' + value;
            case AFTER:
                return value + symbol;
            case AFTER_WITH_SPACE:
                return value + '\u00A0' + symbol;
            default:
                return "";
            }
        }
    }

    /**
     * These initialisers are the values kept when the full constructor receives null for type or
     * currency format.
     */
    private NumberValueFormatType mType = NumberValueFormatType.NUMBER;

    private boolean mUseLocaleSettings;

    /**
     * Both separators stay as char 0 when null is passed, or when the no-argument constructor is
     * used.
     */
    private char mDecimalSeparator;

    private char mThousandSeparator;

    private String mCurrencySymbol;

    private CurrencyFormatType mCurrencyFormatType = CurrencyFormatType.BEFORE_WITH_SPACE;

    private int mFractionalDigits;

    private int mLeadingZeros;

    public NumberValueFormat()
    {
        // Starts in locale mode with empty prefix, suffix and symbol, char 0 separators,
        // fractional digits -1 and leading zeros 1.
        this((Script) null, "", "", NumberValueFormatType.NUMBER, Boolean.valueOf(true), Character.valueOf((char) 0),
                Character.valueOf((char) 0), "", CurrencyFormatType.BEFORE_WITH_SPACE, Integer.valueOf(-1), Integer.valueOf(1));
    }

    protected NumberValueFormat(NumberValueFormat format)
    {
        // Besides this class's fields, it also copies mTextPrefix and mTextSuffix after the
        // superclass copy.
        super(format);
        mType = format.mType;
        mCurrencySymbol = format.mCurrencySymbol;
        mCurrencyFormatType = format.mCurrencyFormatType;
        mFractionalDigits = format.mFractionalDigits;
        mDecimalSeparator = format.mDecimalSeparator;
        mLeadingZeros = format.mLeadingZeros;
        mThousandSeparator = format.mThousandSeparator;
        mUseLocaleSettings = format.mUseLocaleSettings;
        mTextPrefix = format.mTextPrefix;
        mTextSuffix = format.mTextSuffix;
    }

    /**
     * Each null wrapper argument keeps the field's default. currencySymbol is stored as given,
     * even null, and the public getter later maps null to "".
     */
    public NumberValueFormat(Script scriptObject, String textPrefix, String textSuffix, NumberValueFormatType type,
            Boolean useLocaleSettings, Character decimalSeparator, Character thousandSeparator, String currencySymbol,
            CurrencyFormatType currencyFormat, Integer fractionalDigits, Integer leadingZeroes)
    {
        super(scriptObject, textPrefix, textSuffix);
        if (type != null)
        {
            mType = type;
        }
        if (useLocaleSettings != null)
        {
            mUseLocaleSettings = useLocaleSettings;
        }
        if (decimalSeparator != null)
        {
            mDecimalSeparator = decimalSeparator;
        }
        if (thousandSeparator != null)
        {
            mThousandSeparator = thousandSeparator;
        }
        mCurrencySymbol = currencySymbol;
        if (currencyFormat != null)
        {
            mCurrencyFormatType = currencyFormat;
        }
        if (fractionalDigits != null)
        {
            mFractionalDigits = fractionalDigits;
        }
        if (leadingZeroes != null)
        {
            mLeadingZeros = leadingZeroes;
        }
    }

    @Attribute(name = "decimal-separator")
    public char getDecimalSeparator()
    {
        return mDecimalSeparator;
    }

    @Attribute(name = "thousand-separator")
    public char getThousandSeparator()
    {
        return mThousandSeparator;
    }

    @Attribute(name = "use-current-locale")
    public boolean isUseLocaleSettings()
    {
        return mUseLocaleSettings;
    }

    /**
     * Takes the language's default format from the formatter and turns locale mode off. parse then
     * uses that default's separators as fixed values.
     */
    public static NumberValueFormat createInputDefault(Language lang)
    {
        NumberValueFormat result = createDefault(lang);
        result.mUseLocaleSettings = false;
        return result;
    }

    /**
     * Same default as the input variant, but in locale mode, so format takes separators and
     * currency placement from the language.
     */
    public static NumberValueFormat createOutputDefault(Language lang)
    {
        NumberValueFormat result = createDefault(lang);
        result.mUseLocaleSettings = true;
        return result;
    }

    private static NumberValueFormat createDefault(Language lang)
    {
        INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
        return numberFormatter.createDefaultFormat(lang);
    }

    @Override
    public NumberValueFormat clone()
    {
        NumberValueFormat result = new NumberValueFormat(this);
        return result;
    }

    @Attribute(name = "formatting-type")
    public NumberValueFormatType getType()
    {
        return mType;
    }

    public void setType(NumberValueFormatType type)
    {
        mType = type;
    }

    @Attribute(name = "currency-symbol")
    public String getCurrencySymbol()
    {
        return mCurrencySymbol == null ? "" : mCurrencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol)
    {
        mCurrencySymbol = currencySymbol;
    }

    /**
     * Used only by parse to know what to strip. It returns "" in NUMBER mode, so nothing is
     * removed. In locale mode with a language, it formats an empty amount as currency for the
     * language. Otherwise it returns the stored symbol.
     */
    private String getCurrencySymbol(Language language)
    {
        if (!NumberValueFormatType.CURRENCY.equals(getType()))
        {
            // we are in number mode, so there is no currency symbol
            return "";
        }
        if (isUseLocaleSettings() && language != null)
        {
            INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
            // formatting an empty value yields just the locale's currency symbol
            return numberFormatter.formatCurrency("", language);
        }
        else
        {
            String result = getCurrencySymbol();
            return result == null ? "" : result;
        }
    }

    @Attribute(name = "fractional-digits")
    public int getFractionalDigits()
    {
        return mFractionalDigits;
    }

    public void setFractionalDigits(int fractionalDigits)
    {
        mFractionalDigits = fractionalDigits;
    }

    @Attribute(name = "leading-zeros")
    public int getLeadingZeros()
    {
        return mLeadingZeros;
    }

    public void setLeadingZeroes(int leadingZeroes)
    {
        mLeadingZeros = leadingZeroes;
    }

    public void setUseLocaleSettings(boolean useLocaleSettings)
    {
        mUseLocaleSettings = useLocaleSettings;
    }

    public void setDecimalSeparator(char decimalSeparator)
    {
        mDecimalSeparator = decimalSeparator;
    }

    public void setThousandSeparator(char thousandSeparator)
    {
        mThousandSeparator = thousandSeparator;
    }

    @Attribute(name = "currency-format")
    public CurrencyFormatType getCurrencyFormatType()
    {
        return mCurrencyFormatType;
    }

    public void setCurrencyFormatType(CurrencyFormatType currencyFormat)
    {
        mCurrencyFormatType = currencyFormat;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (mCurrencyFormatType == null ? 0 : mCurrencyFormatType.hashCode());
        result = prime * result + (mCurrencySymbol == null ? 0 : mCurrencySymbol.hashCode());
        // Separators are chars and add their code values directly; 1231 and 1237 are the values
        // Boolean.hashCode uses.
        result = prime * result + mFractionalDigits;
        result = prime * result + mDecimalSeparator;
        result = prime * result + mLeadingZeros;
        result = prime * result + mThousandSeparator;
        result = prime * result + (mType == null ? 0 : mType.hashCode());
        result = prime * result + (mUseLocaleSettings ? 1231 : 1237);
        result = prime * result + (mTextPrefix == null ? 0 : mTextPrefix.hashCode());
        result = prime * result + (mTextSuffix == null ? 0 : mTextSuffix.hashCode());
        return result;
    }

    /**
     * trim whitespace and control chars as well as the non-breaking space
     * char (0xa0)
     * 
     * @param value
     *            the value to be trimmed
     * 
     * @return the trimmed value
     */
    private String trim(String value)
    {
        int len = value.length();
        int start = 0;
        while (start < len)
        {
            char c = value.charAt(start);
            if (c <= ' ' || c == 0xa0)
            {
                start++;
                continue;
            }
            break;
        }
        while (start < len)
        {
            char c = value.charAt(len - 1);
            if (c <= ' ' || c == 0xa0)
            {
                len--;
                continue;
            }
            break;
        }
        // The same instance comes back when nothing was removed.
        return (start > 0) || (len < value.length()) ? value.substring(start, len) : value;
    }

    @Override
    public ParseResult<Number> parse(String value, Language language)
    {
        // The stored prefix is trimmed before matching, but the input is not. For example, prefix
        // "ca. " matches "ca. 12", leaving "12", while a leading space in the input prevents the
        // match. A prefix or suffix that is not present is silently left in place.
        String textPrefix = getTextPrefix();
        if (!Utils.isEmpty(textPrefix))
        {
            textPrefix = textPrefix.trim();
            if (value.startsWith(textPrefix))
            {
                value = trim(value.substring(textPrefix.length()));
            }
        }
        String textSuffix = getTextSuffix();
        if (!Utils.isEmpty(textSuffix))
        {
            textSuffix = textSuffix.trim();
            if (value.endsWith(textSuffix))
            {
                value = trim(value.substring(0, value.length() - textSuffix.length()));
            }
        }
        // also remove the currency symbol if it is there
        String currencySymbol = getCurrencySymbol(language);
        // The symbol is removed from the front if present, otherwise from the end, but never from
        // both.
        if (currencySymbol.length() > 0)
        {
            // try to trim the currency symbol if it is still there
            currencySymbol = trim(currencySymbol);
            if (value.startsWith(currencySymbol))
            {
                value = trim(value.substring(currencySymbol.length()));
            }
            else if (value.endsWith(currencySymbol))
            {
                value = trim(value.substring(0, value.length() - currencySymbol.length()));
            }
        }
        INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
        try
        {
            char decimalSeparator;
            char thousandSeparator;
            // Locale mode builds a whole default format for the language on every call just to
            // read its two separators. A null language falls back to the stored separators even
            // when the flag is on.
            if (language != null && isUseLocaleSettings())
            {
                NumberValueFormat languageDefault = createDefault(language);
                decimalSeparator = languageDefault.getDecimalSeparator();
                thousandSeparator = languageDefault.getThousandSeparator();
            }
            else
            {
                decimalSeparator = getDecimalSeparator();
                thousandSeparator = getThousandSeparator();
            }
            Number result = numberFormatter.parse(value, decimalSeparator, thousandSeparator, language);
            return new ParseResult<Number>(result);
        }
        catch (NumberFormatException e)
        {
            // The error result carries the value after prefix, suffix and symbol were stripped,
            // not the original input.
            return new ErrorParseResult<Number>(value);
        }
    }

    @Override
    public String format(Object value, Language lang)
    {
        if (value == null)
        {
            return null;
        }
        else if (isComputed())
        {
            return value.toString();
        }
        String result;
        if (value instanceof Number)
        {
            boolean formatAsCurrency = NumberValueFormatType.CURRENCY.equals(getType());
            INumberValueFormatter numberFormatter = DataUtils.getNumberFormatter();
            // Locale mode needs a non-null language. Without one, the stored separators, symbol
            // and CurrencyFormatType are used even when the flag is true.
            if (isUseLocaleSettings() && lang != null)
            {
                result = numberFormatter.format((Number) value, lang, getFractionalDigits(), getLeadingZeros());
                if (formatAsCurrency)
                {
                    // In locale mode, symbol placement is left to the formatter, and the stored
                    // CurrencyFormatType and symbol are ignored.
                    result = numberFormatter.formatCurrency(result, lang);
                }
            }
            else
            {
                result = numberFormatter.format((Number) value, getDecimalSeparator(), getThousandSeparator(),
                        getFractionalDigits(), getLeadingZeros(), lang);
                if (formatAsCurrency)
                {
                    result = numberFormatter.formatCurrency(result, getCurrencyFormatType(), getCurrencySymbol());
                }
            }
        }
        else
        {
            // Non-Number values are stringified but, unlike null and computed values, still pass
            // through the superclass format below.
            result = value.toString();
        }
        return super.format(result, lang);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
        {
            return false;
        }
        if (!(obj instanceof NumberValueFormat))
        {
            return false;
        }
        NumberValueFormat format = (NumberValueFormat) obj;
        // All eight fields of this class are compared here, and the text prefix and suffix are not
        // compared in this method.
        if (mType.equals(format.mType) &&
            (mUseLocaleSettings == format.mUseLocaleSettings) &&
            (mDecimalSeparator == format.mDecimalSeparator) &&
            (mThousandSeparator == format.mThousandSeparator) &&
            (((mCurrencySymbol == null) && (format.mCurrencySymbol == null)) ||
             ((mCurrencySymbol != null) && mCurrencySymbol.equals(format.mCurrencySymbol))) &&
            (((mCurrencyFormatType == null) && (format.mCurrencyFormatType == null)) ||
             ((mCurrencyFormatType != null) && mCurrencyFormatType.equals(format.mCurrencyFormatType))) &&
            (mFractionalDigits == format.mFractionalDigits) &&
            (mLeadingZeros == format.mLeadingZeros))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
