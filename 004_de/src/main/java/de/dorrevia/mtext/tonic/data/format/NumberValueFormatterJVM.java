/*
 * Formats and parses numbers with java.text.DecimalFormat. It uses either caller-given separator
 * characters or the symbols of a locale built from a Language. Both format paths set digit counts
 * through setupDecimalFormat, then round half-up with BigDecimal before DecimalFormat formats the
 * value. Parsing goes through doParse, which rejects any input that is not consumed completely.
 * Locales are built per Language and kept in a static concurrent cache shared by all instances.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Service(platform = Service.Platform.JVM)
public class NumberValueFormatterJVM implements INumberValueFormatter
{
    /**
     * Only get and put touch this map, so entries stay for the lifetime of the class.
     */
    private static final Map<Language, Locale> LOCALE_CACHE = new ConcurrentHashMap<Language, Locale>();

    public String format(Number value, char decimalSeparator, char thousandSeparator, int fractionalDigits,
            int leadingZeros, Language language)
    {
        // without a decimal separator a number is formatted as integer
        if (decimalSeparator == 0)
        {
            value = value.longValue();
            fractionalDigits = 0;
        }

        DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
        setupDecimalFormat(fractionalDigits, leadingZeros, decimalFormat);
        // A zero thousandSeparator switches grouping off, so 1234567 prints as "1234567".
        decimalFormat.setGroupingUsed(thousandSeparator != 0);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(decimalSeparator);
        symbols.setGroupingSeparator(thousandSeparator);
        decimalFormat.setDecimalFormatSymbols(symbols);

        // Rounding happens here, before formatting: with fractionalDigits 2, the value 0.125
        // becomes 0.13 under HALF_UP.
        return decimalFormat.format(round(value.doubleValue(), fractionalDigits));
    }

    private Double round(double value, int fractionalDigits)
    {
        // A negative fractionalDigits means no fixed precision, and the value passes through
        // unchanged.
        if (fractionalDigits < 0)
        {
            return value;
        }

        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(fractionalDigits, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public String format(Number value, Language lang, int fractionalDigits, int leadingZeros)
    {
        if ((value instanceof Long) && (fractionalDigits >= 0))
        {
            value = value.doubleValue();
        }

        DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance(langToLocale(lang));
        setupDecimalFormat(fractionalDigits, leadingZeros, decimalFormat);

        return decimalFormat.format(round(value.doubleValue(), fractionalDigits));
    }

    protected void setupDecimalFormat(int fractionalDigits, int leadingZeros, DecimalFormat decimalFormat)
    {
        // A non-negative count fixes the fraction length exactly, so 2 digits turn 3.1 into
        // "3.10". A negative count allows 0 to 9 digits, so trailing zeros are dropped.
        if (fractionalDigits >= 0)
        {
            decimalFormat.setMinimumFractionDigits(fractionalDigits);
            decimalFormat.setMaximumFractionDigits(fractionalDigits);
        }
        else
        {
            decimalFormat.setMinimumFractionDigits(0);
            decimalFormat.setMaximumFractionDigits(9);
        }
        // leadingZeros pads the integer part, so 3 turns 7 into "007". At least one integer digit
        // is kept, so 0.5 prints as "0.5" and not ".5".
        decimalFormat.setMinimumIntegerDigits(Math.max(1, leadingZeros));
    }

    public Number parse(String value, char decimalSeparator, char thousandSeparator, Language language)
    {
        DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(decimalSeparator);
        symbols.setGroupingSeparator(thousandSeparator);
        decimalFormat.setDecimalFormatSymbols(symbols);
        // Grouping characters are accepted only when thousandSeparator is non-zero. Otherwise one
        // stops the parse, and doParse throws.
        decimalFormat.setGroupingUsed(thousandSeparator != 0);

        return doParse(value, decimalFormat);
    }

    protected Number doParse(String value, DecimalFormat decimalFormat)
    {
        ParsePosition position = new ParsePosition(0);
        Number result = decimalFormat.parse(value, position);
        // The ParsePosition detects leftover text. "12abc" parses 12 but stops at index 2, not at
        // the length 5, so it throws. An empty string sets the error index and throws as well.
        if (position.getErrorIndex() == -1 && position.getIndex() == value.length())
        {
            return result;
        }
        throw new NumberFormatException("Invalid number format '" + value + "'");
    }

    public Number parse(String value, Language lang)
    {
        DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance(langToLocale(lang));
        return doParse(value, decimalFormat);
    }

    public String formatCurrency(String value, NumberValueFormat.CurrencyFormatType type, String currencySymbol)
    {
        return type.format(currencySymbol, value);
    }

    public String formatCurrency(String value, Language lang)
    {
        // Only the currency symbol and the localized pattern come from the JDK. DataUtils maps
        // that pattern to a CurrencyFormatType, and the value string itself is not reformatted.
        DecimalFormat currencyInstance = (DecimalFormat)NumberFormat.getCurrencyInstance(langToLocale(lang));
        String currencySymbol = currencyInstance.getDecimalFormatSymbols().getCurrencySymbol();
        NumberValueFormat.CurrencyFormatType type = DataUtils.getCurrencyFormatType(currencyInstance.toLocalizedPattern());
        return formatCurrency(value, type, currencySymbol);
    }

    public NumberValueFormat createDefaultFormat(Language lang)
    {
        DecimalFormatSymbols symbols = getDefaultDecimalSymbols(lang);
        NumberValueFormat result = new NumberValueFormat();
        result.setDecimalSeparator(symbols.getDecimalSeparator());
        result.setThousandSeparator(symbols.getGroupingSeparator());
        return result;
    }

    protected static DecimalFormatSymbols getDefaultDecimalSymbols(Language lang)
    {
        if (null == lang)
        {
            // A null language falls back to the one held by LanguageContext.
            lang = LanguageContext.get();
        }
        return new DecimalFormatSymbols(langToLocale(lang));
    }

    /** Converts Language to Locale using a cache */
    private static Locale langToLocale(Language lang)
    {
        if (lang == null)
        {
            return null;
        }

        // Get and put are separate steps, so two threads may both build a Locale for the same
        // Language. Both locales come from the same fields, so the result is equal either way.
        Locale locale = LOCALE_CACHE.get(lang);
        if (locale == null)
        {
            locale = new Locale(lang.getLanguage(), lang.getCountry(), lang.getVariant());
            LOCALE_CACHE.put(lang, locale);
        }

        return locale;
    }
}
