/*
 * Formats and parses numeric data-mapping values, either as plain numbers or as currency amounts.
 * All settings live in mutable fields: the type, the separators, the fraction digits, the minimum
 * integer digits, the currency symbol and its placement, and a flag that picks between locale
 * symbols and the stored separators. format deserializes the stored string, builds a java.text
 * formatter for the given locale, applies the digit rules and then either keeps the locale symbols
 * or swaps in the stored separators and places the currency symbol itself. parse reads text with
 * the stored separators. The static factories fill the separators from a Locale or from
 * MTextConfiguration.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.editor.model.MTextConfiguration;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class NumberValueFormat extends TextValueFormat {
    public static enum NumberValueFormatType {
        NUMBER, CURRENCY
    }

    /**
     * Decides which side of the number the symbol goes on, and whether a separator string sits
     * between symbol and number.
     */
    public static enum CurrencyFormatType {
        BEFORE, BEFORE_WITH_SPACE, AFTER, AFTER_WITH_SPACE;

        /**
         * Builds a sample "1<decimalSeparator>50" with a plain space as the gap. For example,
         * BEFORE_WITH_SPACE with "$" and '.' yields "$ 1.50".
         */
        public String toFormatString(final String symbol, final char decimalSeparator) {
            return format(symbol, "1" + decimalSeparator + "50", " ");
        }

        /**
         * Uses "^" as the gap. format(String, Locale) also rewrites spaces in locale currency
         * affixes to "^", so both currency paths mark the gap with the same character.
         */
        public String format(final String symbol, final String value) {
            return format(symbol, value, "^");
        }

        public String format(final String symbol, final String value, final String space) {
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
     * Upper bound on fraction digits when mFractionalDigits is negative, meaning no fixed count is
     * set.
     */
    public static final int MAX_FRACTION_DIGITS = 9;

    private NumberValueFormatType mType;
    private boolean mUseLocaleSettings;

    /**
     * The value 0 means unset. A thousand separator of 0 switches grouping off in parse and in
     * format when locale settings are off.
     */
    private char mDecimalSeparator, mThousandSeparator;

    private String mCurrencySymbol;
    private CurrencyFormatType mCurrencyFormatType;
    /**
     * mFractionalDigits of -1 gives 0 to MAX_FRACTION_DIGITS digits. mLeadingZeros is the minimum
     * number of integer digits, raised to at least 1 in format.
     */
    private int mFractionalDigits, mLeadingZeros;

    public NumberValueFormat() {
        super("", "");

        mType = NumberValueFormatType.NUMBER;
        mUseLocaleSettings = true;
        mDecimalSeparator = 0;
        // The symbol comes from the JVM default locale, not from any locale passed later to
        // format.
        mCurrencySymbol = DecimalFormat.getCurrencyInstance(Locale.getDefault()).getCurrency().getSymbol();
        mThousandSeparator = 0;
        mFractionalDigits = -1;
        mLeadingZeros = 1;
        mCurrencyFormatType = CurrencyFormatType.BEFORE_WITH_SPACE;
    }

    /**
     * Used by clone. It copies every field, so the copy shares the same String and enum
     * references.
     */
    protected NumberValueFormat(final NumberValueFormat format) {
        super(format);

        mType = format.mType;
        mCurrencySymbol = format.mCurrencySymbol;
        mCurrencyFormatType = format.mCurrencyFormatType;
        mFractionalDigits = format.mFractionalDigits;
        mDecimalSeparator = format.mDecimalSeparator;
        mLeadingZeros = format.mLeadingZeros;
        mThousandSeparator = format.mThousandSeparator;
        mUseLocaleSettings = format.mUseLocaleSettings;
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
     * The separators come from the locale, but the locale flag is off. format then uses these
     * stored separators and places the currency symbol through CurrencyFormatType instead of using
     * the locale's currency pattern.
     */
    public static NumberValueFormat createInputDefault(final Locale locale) {
        NumberValueFormat result;
        result = createDefault(locale);
        result.mUseLocaleSettings = false;
        return result;
    }

    public static NumberValueFormat createOutputDefault(final Locale locale) {
        NumberValueFormat result;
        result = createDefault(locale);
        result.mUseLocaleSettings = true;
        return result;
    }

    /**
     * The separators are read from the configuration at the given position. The locale flag is
     * off, so format applies them. All other fields keep the constructor defaults, including the
     * default-locale currency symbol.
     */
    public static NumberValueFormat createSettingsOutput(final MTextConfiguration config, final int position) {
        NumberValueFormat result;

        result = new NumberValueFormat();
        result.setDecimalSeparator(config.getDecimalSeparator(position));
        result.setThousandSeparator(config.getThousandSeparator(position));
        result.mUseLocaleSettings = false;

        return result;
    }

    private static NumberValueFormat createDefault(final Locale locale) {
        DecimalFormatSymbols localSymbols;
        NumberValueFormat result;

        localSymbols = getDefaultDecimalSymbols(locale);
        result = new NumberValueFormat();
        result.setDecimalSeparator(localSymbols.getDecimalSeparator());
        result.setThousandSeparator(localSymbols.getGroupingSeparator());

        return result;
    }

    /**
     * A protected hook that createDefault uses to obtain the locale separators.
     */
    protected static DecimalFormatSymbols getDefaultDecimalSymbols(final Locale locale) {
        return new DecimalFormatSymbols(locale);
    }

    @Override
    public AbstractValueFormat clone() {
        NumberValueFormat result;
        result = new NumberValueFormat(this);
        return result;
    }

    public NumberValueFormatType getType() {
        return mType;
    }

    public void setType(final NumberValueFormatType type) {
        mType = type;
    }

    public String getCurrencySymbol() {
        // A null symbol is reported as "", so placement never inserts the text "null".
        return mCurrencySymbol == null ? "" : mCurrencySymbol;
    }

    public void setCurrencySymbol(final String currencySymbol) {
        mCurrencySymbol = currencySymbol;
    }

    public int getFractionalDigits() {
        return mFractionalDigits;
    }

    public void setFractionalDigits(final int fractionalDigits) {
        mFractionalDigits = fractionalDigits;
    }

    public int getLeadingZeros() {
        return mLeadingZeros;
    }

    public void setLeadingZeroes(final int leadingZeroes) {
        mLeadingZeros = leadingZeroes;
    }

    public void setUseLocaleSettings(final boolean useLocaleSettings) {
        mUseLocaleSettings = useLocaleSettings;
    }

    public void setDecimalSeparator(final char decimalSeparator) {
        mDecimalSeparator = decimalSeparator;
    }

    public void setThousandSeparator(final char thousandSeparator) {
        mThousandSeparator = thousandSeparator;
    }

    public CurrencyFormatType getCurrencyFormatType() {
        return mCurrencyFormatType;
    }

    public void setCurrencyFormatType(final CurrencyFormatType currencyFormatType) {
        mCurrencyFormatType = currencyFormatType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes in the same fields that equals compares. The values 1231 and 1237 match
        // Boolean.hashCode.
        int result = super.hashCode();
        result = prime * result + (mCurrencyFormatType == null ? 0 : mCurrencyFormatType.hashCode());
        result = prime * result + (mCurrencySymbol == null ? 0 : mCurrencySymbol.hashCode());
        result = prime * result + mFractionalDigits;
        result = prime * result + mDecimalSeparator;
        result = prime * result + mLeadingZeros;
        result = prime * result + mThousandSeparator;
        result = prime * result + (mType == null ? 0 : mType.hashCode());
        result = prime * result + (mUseLocaleSettings ? 1231 : 1237);
        return result;
    }

    @Override
    public Object parse(final String value) {
        Object result;
        DecimalFormat decimalFormat;
        DecimalFormatSymbols symbols;
        ParsePosition position;

        // The default-locale instance is used only for its pattern. Its symbols are replaced next,
        // so only the stored separators decide how text is read.
        decimalFormat = (DecimalFormat)DecimalFormat.getInstance();
        symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(getDecimalSeparator());
        symbols.setGroupingSeparator(getThousandSeparator());

        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setGroupingUsed(getThousandSeparator() != 0);

        position = new ParsePosition(0);
        result = decimalFormat.parse(value, position);

        // The whole string must be consumed. For example, "12abc" parses 12 but stops at index 2
        // of 5, so the original string is returned instead of a Number.
        if (position.getErrorIndex() != -1 || position.getIndex() != value.length()) {
            result = value;
        }

        return result;
    }

    @Override
    public String format(final String value, final Locale locale) {
        int decimalNumbers;
        Number number;
        NumberFormat decimalFormat;
        String result;
        boolean formatAsCurrency;
        String currencySymbol;

        result = value;

        // Computed values bypass formatting entirely, including super.format.
        if (isComputed()) {
            return value;
        }

        // If no Number comes back, result is still the raw value and goes straight to
        // super.format.
        number = DataModelNodeValueSerializer.deserializeNumber(value);
        if (number != null) {
            formatAsCurrency = NumberValueFormatType.CURRENCY.equals(getType());
            // Only currency together with locale settings uses the locale currency pattern.
            // Currency with the stored settings uses a plain number pattern, and the symbol is
            // attached later through CurrencyFormatType.
            if (formatAsCurrency && isUseLocaleSettings()) {
                decimalFormat = DecimalFormat.getCurrencyInstance(locale);
                if (decimalFormat instanceof DecimalFormat) {
                    DecimalFormat df = (DecimalFormat)decimalFormat;
                    // Spaces in the affixes become "^", the same gap marker that
                    // CurrencyFormatType.format(String, String) writes.
                    df.setPositivePrefix(df.getPositivePrefix().replace(" ", "^"));
                    df.setNegativePrefix(df.getNegativePrefix().replace(" ", "^"));
                    df.setPositiveSuffix(df.getPositiveSuffix().replace(" ", "^"));
                    df.setNegativeSuffix(df.getNegativeSuffix().replace(" ", "^"));
                }
            }
            else {
                decimalFormat = (DecimalFormat)DecimalFormat.getInstance(locale);
            }

            try {
                decimalNumbers = getFractionalDigits();
                // When a fixed digit count is set, a Long becomes a Double before formatting. For
                // example, 5L with 2 digits is formatted as 5.0 and prints "5.00".
                if (number instanceof Long && decimalNumbers >= 0) {
                    number = Double.valueOf(number.doubleValue());
                }

                // A fixed count pads and rounds, so 2 digits turns 3.14159 into "3.14" and 2 into
                // "2.00". With -1, 3.14159 stays "3.14159" and 2.0 prints "2".
                if (decimalNumbers >= 0) {
                    decimalFormat.setMinimumFractionDigits(decimalNumbers);
                    decimalFormat.setMaximumFractionDigits(decimalNumbers);
                }
                else {
                    decimalFormat.setMinimumFractionDigits(0);
                    decimalFormat.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
                }
                // For example, a value of 3 turns 7 into "007". Zero or negative values act as 1,
                // so a bare fraction still shows "0" before the separator.
                decimalFormat.setMinimumIntegerDigits(Math.max(1, getLeadingZeros()));

                // Grouping is on only when a thousand separator is set. The locale symbols are
                // then overridden by the stored separators, so each separator char is applied as
                // stored, and 0 is not replaced by the locale's separator.
                if (!isUseLocaleSettings()) {
                    decimalFormat.setGroupingUsed(getThousandSeparator() != 0);

                    DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                    symbols.setDecimalSeparator(getDecimalSeparator());
                    symbols.setGroupingSeparator(getThousandSeparator());
                    if (decimalFormat instanceof DecimalFormat) {
                        ((DecimalFormat)decimalFormat).setDecimalFormatSymbols(symbols);
                    }

                    result = decimalFormat.format(number);

                    // For example, AFTER_WITH_SPACE with "$" turns "1.234,50" into "1.234,50^$".
                    if (formatAsCurrency) {
                        currencySymbol = getCurrencySymbol();
                        result = getCurrencyFormatType().format(currencySymbol, result);
                    }
                }
                else {
                    result = decimalFormat.format(number);
                }
            }
            catch (Exception e) {
                result = value;
            }
        }

        // Every non-computed result, whether formatted or raw, passes through the superclass
        // format last.
        return super.format(result, locale);
    }

    @Override
    public boolean equals(final Object obj) {
        NumberValueFormat format;

        // The superclass fields are checked first, then the type, then the same fields that
        // hashCode uses.
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof NumberValueFormat)) {
            return false;
        }

        format = (NumberValueFormat)obj;
        return mType.equals(format.mType) && mUseLocaleSettings == format.mUseLocaleSettings
                && mDecimalSeparator == format.mDecimalSeparator && mThousandSeparator == format.mThousandSeparator
                && ((mCurrencySymbol == null && format.mCurrencySymbol == null) || (mCurrencySymbol != null && mCurrencySymbol.equals(format.mCurrencySymbol)))
                && ((mCurrencyFormatType == null && format.mCurrencyFormatType == null) || (mCurrencyFormatType != null && mCurrencyFormatType.equals(format.mCurrencyFormatType)))
                && mFractionalDigits == format.mFractionalDigits && mLeadingZeros == format.mLeadingZeros;
    }
}
