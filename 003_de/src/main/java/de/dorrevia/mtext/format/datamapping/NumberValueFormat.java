/*
 * Formats numeric data values as plain numbers or currency amounts, and parses text back into
 * numbers with the configured separators. Callers build an instance through a constructor or a
 * factory method, adjust it with setters, then call format(String, Locale) to display or
 * parse(String) to read input. When the locale-settings flag is true, formatting follows the
 * locale's own separators and currency pattern; when it is false, the stored separators, currency
 * symbol and symbol placement are used instead. Input that cannot be handled comes back unchanged
 * instead of raising an error.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.editor.model.MTextConfiguration;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class NumberValueFormat extends TextValueFormat {
    /**
     * Highest number of fraction digits shown when no fixed count is set (mFractionalDigits below
     * zero).
     */
    public static final int MAX_FRACTION_DIGITS = 9;

    private NumberValueFormatType mType;
    /**
     * Chooses between the locale's formatting and the stored separators and currency settings in
     * format; parse always uses the stored separators whatever this flag says.
     */
    private boolean mUseLocaleSettings;

    /**
     * The NUL character means "not set"; for the thousand separator it turns grouping off in both
     * parse and format.
     */
    private char mDecimalSeparator;
    private char mThousandSeparator;

    private String mCurrencySymbol;
    private CurrencyFormatType mCurrencyFormatType;
    /**
     * A negative value means no fixed count: format then shows between 0 and MAX_FRACTION_DIGITS
     * digits.
     */
    private int mFractionalDigits;
    private int mLeadingZeros;



    public enum NumberValueFormatType {
        NUMBER,
        CURRENCY,
    }

    public enum CurrencyFormatType {
        BEFORE,
        BEFORE_WITH_SPACE,
        AFTER,
        AFTER_WITH_SPACE;

        /**
         * Builds a sample for display, with a real space, e.g. symbol "$" and separator ',' under
         * BEFORE_WITH_SPACE give "$ 1,50".
         */
        public String toFormatString(String symbol, char decimalSeparator) {
            return format(symbol, "1" + decimalSeparator + "50", " ");
        }

        /**
         * Marks the space with '^', the same marker format(String, Locale) puts in place of spaces
         * in locale currency prefixes and suffixes.
         */
        public String format(String symbol, String value) {
            return this.format(symbol, value, "^");
        }

        public String format(String symbol, String value, String space) {
            switch (this) {
                case BEFORE:
                    return symbol + value;
                case BEFORE_WITH_SPACE:
                    return symbol + space + value;
                case AFTER:
                    return value + symbol;
                case AFTER_WITH_SPACE:
                    return value + space + symbol;
                default:
                    return "";
            }
        }
    }

    /**
     * The currency symbol comes from the JVM default locale at construction, not from the locale
     * later passed to format.
     */
    public NumberValueFormat() {
        super("", "");
        mType = NumberValueFormatType.NUMBER;
        mUseLocaleSettings = true;
        mDecimalSeparator = '\0';
        mCurrencySymbol = DecimalFormat.getCurrencyInstance(Locale.getDefault()).getCurrency().getSymbol();
        mThousandSeparator = '\0';
        mFractionalDigits = -1;
        mLeadingZeros = 1;
        mCurrencyFormatType = CurrencyFormatType.BEFORE_WITH_SPACE;
    }

    /**
     * Copies every field and is used by clone; a new field must be added here as well as to equals
     * and hashCode.
     */
    protected NumberValueFormat(NumberValueFormat format) {
        super(format);
        this.mType = format.mType;
        this.mCurrencySymbol = format.mCurrencySymbol;
        this.mCurrencyFormatType = format.mCurrencyFormatType;
        this.mFractionalDigits = format.mFractionalDigits;
        this.mDecimalSeparator = format.mDecimalSeparator;
        this.mLeadingZeros = format.mLeadingZeros;
        this.mThousandSeparator = format.mThousandSeparator;
        this.mUseLocaleSettings = format.mUseLocaleSettings;
    }

    public char getDecimalSeparator() {
        return mDecimalSeparator;
    }

    public char getThousandSeparator() {
        return mThousandSeparator;
    }

    public boolean isUseLocaleSettings() {
        return mUseLocaleSettings;
    }

    /**
     * Takes its separators from the locale but turns the locale-settings flag off, so format also
     * uses these stored separators.
     */
    public static NumberValueFormat createInputDefault(Locale locale) {
        NumberValueFormat result = createDefault(locale);
        result.mUseLocaleSettings = false;
        return result;
    }

    /**
     * Stores the locale's separators but keeps the flag on, so format takes its separators from
     * the locale it is given.
     */
    public static NumberValueFormat createOutputDefault(Locale locale) {
        NumberValueFormat result = createDefault(locale);
        result.mUseLocaleSettings = true;
        return result;
    }

    /**
     * Takes the separators for the given position from the configuration and formats with them
     * instead of with locale settings.
     */
    public static NumberValueFormat createSettingsOutput(MTextConfiguration config, int position) {
        NumberValueFormat result = new NumberValueFormat();
        result.setDecimalSeparator(config.getDecimalSeparator(position));
        result.setThousandSeparator(config.getThousandSeparator(position));
        result.mUseLocaleSettings = false;
        return result;
    }




    private static NumberValueFormat createDefault(Locale locale) {
        DecimalFormatSymbols symbols = getDefaultDecimalSymbols(locale);
        NumberValueFormat result = new NumberValueFormat();
        result.setDecimalSeparator(symbols.getDecimalSeparator());
        result.setThousandSeparator(symbols.getGroupingSeparator());
        return result;
    }

    protected static DecimalFormatSymbols getDefaultDecimalSymbols(Locale locale) {
        return new DecimalFormatSymbols(locale);
    }

    @Override
    public AbstractValueFormat clone() {
        NumberValueFormat result = new NumberValueFormat(this);
        return result;
    }

    public NumberValueFormatType getType() {
        return mType;
    }

    public void setType(NumberValueFormatType type) {
        mType = type;
    }

    public String getCurrencySymbol() {
        // Returns "" for a null symbol, so currency output never contains the text "null".
        return mCurrencySymbol == null ? "" : mCurrencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        mCurrencySymbol = currencySymbol;
    }

    public int getFractionalDigits() {
        return mFractionalDigits;
    }

    public void setFractionalDigits(int fractionalDigits) {
        mFractionalDigits = fractionalDigits;
    }

    public int getLeadingZeros() {
        return mLeadingZeros;
    }

    public void setLeadingZeroes(int leadingZeroes) {
        mLeadingZeros = leadingZeroes;
    }

    public void setUseLocaleSettings(boolean useLocaleSettings) {
        this.mUseLocaleSettings = useLocaleSettings;
    }

    public void setDecimalSeparator(char decimalSeparator) {
        mDecimalSeparator = decimalSeparator;
    }

    public void setThousandSeparator(char thousandSeparator) {
        mThousandSeparator = thousandSeparator;
    }

    public CurrencyFormatType getCurrencyFormatType() {
        return mCurrencyFormatType;
    }

    public void setCurrencyFormatType(CurrencyFormatType currencyFormatType) {
        this.mCurrencyFormatType = currencyFormatType;
    }

    /**
     * Mixes the same fields that equals compares, using the 31 multiplier and Boolean's 1231/1237
     * values, so equal formats get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mCurrencyFormatType == null ? 0 : mCurrencyFormatType.hashCode());
        result = 31 * result + (mCurrencySymbol == null ? 0 : mCurrencySymbol.hashCode());
        result = 31 * result + mFractionalDigits;
        result = 31 * result + mDecimalSeparator;
        result = 31 * result + mLeadingZeros;
        result = 31 * result + mThousandSeparator;
        result = 31 * result + (mType == null ? 0 : mType.hashCode());
        result = 31 * result + (mUseLocaleSettings ? 1231 : 1237);
        return result;
    }

    @Override
    public Object parse(String value) {
        // The locale's pattern is kept, but its symbols are replaced with default-locale symbols
        // that carry the configured separators.
        DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(this.getDecimalSeparator());
        symbols.setGroupingSeparator(this.getThousandSeparator());
        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setGroupingUsed(this.getThousandSeparator() != '\0');

        ParsePosition position = new ParsePosition(0);
        Object result = decimalFormat.parse(value, position);
        // The whole string must be consumed: with '.' as thousand separator and ',' as decimal
        // separator, "1.234,5" yields 1234.5, while "12abc" stops at index 2 and is returned as
        // the string. An empty string also fails and comes back as "".
        if (position.getErrorIndex() != -1 || position.getIndex() != value.length()) {
            // Input value can not be parsed: return the input value unchanged
            result = value;
        }

        return result;
    }

    @Override
    public String format(String value, Locale locale) {
        String result = value;
        // Returns the value at once, skipping both number formatting and super.format.
        if (isComputed()) {
            return value;
        }

        Number number = DataModelNodeValueSerializer.deserializeNumber(value);
        // A value that yields no number still goes through super.format without number formatting.
        if (number != null) {
            boolean formatAsCurrency = NumberValueFormatType.CURRENCY.equals(this.getType());
            // Only locale-based currency output uses the locale's currency pattern and the
            // locale's own currency; then the stored symbol and CurrencyFormatType are ignored.
            NumberFormat decimalFormat = formatAsCurrency && this.isUseLocaleSettings()
                ? DecimalFormat.getCurrencyInstance(locale)
                : (DecimalFormat)DecimalFormat.getInstance(locale);
            // Locale currency formats: mark spaces in prefixes and suffixes with '^'
            if (formatAsCurrency && this.isUseLocaleSettings() && decimalFormat instanceof DecimalFormat df) {
                // Only U+0020 spaces are replaced; other space characters a locale pattern may
                // contain stay as they are.
                df.setPositivePrefix(df.getPositivePrefix().replace(" ", "^"));
                df.setNegativePrefix(df.getNegativePrefix().replace(" ", "^"));
                df.setPositiveSuffix(df.getPositiveSuffix().replace(" ", "^"));
                df.setNegativeSuffix(df.getNegativeSuffix().replace(" ", "^"));
            }
            try {
                int decimalNumbers = this.getFractionalDigits();
                // With a fixed fraction count, long values are formatted as doubles.
                if (number instanceof Long && decimalNumbers >= 0) {
                    number = number.doubleValue();
                }

                // Set fraction digits or use default
                if (decimalNumbers >= 0) {
                    // A fixed count both pads and cuts, e.g. 2 turns 1234.5 into "1234.50" and
                    // 3.14159 into "3.14".
                    decimalFormat.setMinimumFractionDigits(decimalNumbers);
                    decimalFormat.setMaximumFractionDigits(decimalNumbers);
                } else {
                    // With no fixed count, only the digits that are needed are shown, up to nine,
                    // e.g. 1234.5 gives "1234.5".
                    decimalFormat.setMinimumFractionDigits(0);
                    decimalFormat.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
                }

                // Leading zeros pad the integer part, e.g. 3 turns 5 into "005"; zero or a
                // negative value still gives at least one digit.
                decimalFormat.setMinimumIntegerDigits(Math.max(1, this.getLeadingZeros()));

                if (!this.isUseLocaleSettings()) {
                    // The grouping size still comes from the locale pattern; only the separator
                    // character and whether grouping is used are set here.
                    decimalFormat.setGroupingUsed(this.getThousandSeparator() != '\0');
                    // Starting from the locale's symbols keeps its other symbols, such as the
                    // minus sign, and overrides only the two separators.
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                    symbols.setDecimalSeparator(this.getDecimalSeparator());
                    symbols.setGroupingSeparator(this.getThousandSeparator());
                    if (decimalFormat instanceof DecimalFormat) {
                        ((DecimalFormat)decimalFormat).setDecimalFormatSymbols(symbols);
                    }
                    result = decimalFormat.format(number);

                    if (formatAsCurrency) {
                        String currencySymbol = getCurrencySymbol();
                        CurrencyFormatType currencyFormatType = this.getCurrencyFormatType();
                        // The symbol is placed after the number is formatted, e.g. 1234.5 with two
                        // digits, ',' grouping, '.' decimal, "$" and AFTER_WITH_SPACE gives
                        // "1,234.50^$".
                        result = currencyFormatType.format(currencySymbol, result);
                    }
                } else {
                    // Separators and grouping come from the locale, while the fraction and integer
                    // digit limits set above still apply.
                    result = decimalFormat.format(number);
                }

            } catch (Exception e) {
                // in case of error return the unformatted value
                result = value;
            }
        }
        // Every number formatting result, including the fallback after an exception, is passed on
        // to super.format.
        return super.format(result, locale);
    }

    @Override
    public boolean equals(Object obj) {
        // The superclass check runs first, so the fields it compares must match before any number
        // settings are checked.
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof NumberValueFormat format)) {
            return false;
        }

        if (!mType.equals(format.mType)) {
            return false;
        }

        if (mUseLocaleSettings != format.mUseLocaleSettings) {
            return false;
        }

        if (mDecimalSeparator != format.mDecimalSeparator) {
            return false;
        }

        if (mThousandSeparator != format.mThousandSeparator) {
            return false;
        }

        // Two null currency symbols count as equal, matching how hashCode treats null.
        if (!(mCurrencySymbol == null && format.mCurrencySymbol == null
                || mCurrencySymbol != null && mCurrencySymbol.equals(format.mCurrencySymbol))) {
            return false;
        }

        if (!(mCurrencyFormatType == null && format.mCurrencyFormatType == null
                || mCurrencyFormatType != null && mCurrencyFormatType.equals(format.mCurrencyFormatType))) {
            return false;
        }

        // Fraction digits and leading zeros are compared as stored, so -1 and -2 differ even
        // though format treats both as "no fixed count".
        if (mFractionalDigits != format.mFractionalDigits) {
            return false;
        }

        if (mLeadingZeros != format.mLeadingZeros) {
            return false;
        }

        return true;
    }
}
