package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.util.StringUtilities;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Format for IntelligentDataValue objects containing DateTime values.
 */
public class DateValueFormat extends AbstractValueFormat {
    private String             mDateFormat;

    private boolean            mUseLocaleSettings;

    private int                mDateStyle;

    private DateValueType      mType;

    public enum DateValueType {
        DATE,
        TIME,
        BOTH
    }

    /**
     * Initializes the DateValueFormat with a the given date format.
     * It is assumed that a full date-time value is entered.
     * 
     * @param dateFormat
     * @param useLocaleSettings
     *            TRUE if the date should be output with the default locale
     *            format
     * @param dateStyle
     *            DateFormat style constant
     * @see DateFormat
     */
    public DateValueFormat(String dateFormat, boolean useLocaleSettings,
            int dateStyle) {
        this(dateFormat, useLocaleSettings, dateStyle, DateValueType.BOTH);
    }

    /**
     * Initializes the DateValueFormat with a the given date format.
     * 
     * @param dateFormat
     * @param useLocaleSettings
     *            TRUE if the date should be output with the default locale
     *            format
     * @param dateStyle
     *            DateFormat style constant
     * @param type
     * @see DateFormat
     */
    public DateValueFormat(String dateFormat, boolean useLocaleSettings,
            int dateStyle, DateValueType type) {
        mDateFormat = dateFormat;
        mUseLocaleSettings = useLocaleSettings;
        mDateStyle = dateStyle;
        mType = type;
    }

    protected DateValueFormat(DateValueFormat format) {
        super(format);
        mDateFormat = format.mDateFormat;
        mUseLocaleSettings = format.mUseLocaleSettings;
        mDateStyle = format.mDateStyle;
        mType = format.mType;
    }

    /**
     * Returns the date format if mUseLocaleSettings is FALSE
     * 
     * @return the date format if mUseLocaleSettings is FALSE
     */
    public String getDateFormat() {
        return mDateFormat;
    }

    /**
     * Returns the date style
     * 
     * @return the date style
     * @see DateFormat
     */
    public int getDateStyle() {
        return mDateStyle;
    }

    /**
     * Returns TRUE if the locale settings are used
     * 
     * @return TRUE if the locale settings are used
     */
    public boolean isUseLocaleSettings() {
        return mUseLocaleSettings;
    }

    /**
     * Sets the created date/time format
     * 
     * @param dateFormat
     */
    public void setDateFormat(String dateFormat) {
        mDateFormat = dateFormat;
    }

    /**
     * Sets if the locale setting should be used to format a user entered date.
     * 
     * @param useLocaleSettings
     */
    public void setUseLocaleSettings(boolean useLocaleSettings) {
        mUseLocaleSettings = useLocaleSettings;
    }

    /**
     * Sets the date style to use when locale settings are used for formatting.
     * 
     * @param dateStyle
     * @see DateFormat
     */
    public void setDateStyle(int dateStyle) {
        mDateStyle = dateStyle;
    }

    /**
     * Sets the type of the date, either date only, time only, or both.
     * 
     * @param type
     */
    public void setType(DateValueType type) {
        mType = type;
    }

    /**
     * Returns a default output format for the type given type.
     * 
     * @param locale
     * @param type
     * @return
     */
    public static AbstractValueFormat createOutputDefault(Locale locale,
            DateValueType type) {
        // Both variants keep locale settings on, so format() uses their style constants. The
        // derived pattern only matters to parse(). The medium variant is passed in two argument
        // positions.
        DateValueFormat mediumDateFormest = new DateValueFormat(getDefaultPattern(
                locale, type, DateFormat.MEDIUM), true, DateFormat.MEDIUM, type);
        DateValueFormat shortDateFormest = new DateValueFormat(getDefaultPattern(locale,
                type, DateFormat.SHORT), true, DateFormat.SHORT, type);
        return new AlternateValueFormat(mediumDateFormest, shortDateFormest,
                mediumDateFormest);
    }

    /**
     * Returns a default output format for both Date/Time.
     * 
     * @param locale
     * @return
     */
    public static DateValueFormat createOutputDefault(Locale locale) {
        return new DateValueFormat(getDefaultPattern(locale,
                DateValueType.BOTH, DateFormat.MEDIUM), true, DateFormat.MEDIUM,
                DateValueType.BOTH);
    }

    /**
     * Returns a default input format for both Date/Time.
     * 
     * @param locale
     * @return
     */
    public static DateValueFormat createInputDefault(Locale locale) {
        return new DateValueFormat(getDefaultPattern(locale,
                DateValueType.BOTH, DateFormat.MEDIUM), false,
                DateFormat.MEDIUM, DateValueType.BOTH);
    }

    /**
     * Builds the locale's default pattern for one type and style. The cast relies on the JDK
     * factories returning a SimpleDateFormat, and a null type throws NullPointerException at the
     * switch.
     */
    private static String getDefaultPattern(Locale locale, DateValueType type,
            int dateStyle) {
        SimpleDateFormat dateFormat = null;
        switch (type) {
        case TIME:
            dateFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(
                    dateStyle, locale);
            break;
        case DATE:
            dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(
                    dateStyle, locale);
            break;
        case BOTH:
            dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(
                    dateStyle, dateStyle, locale);
            break;
        }
        String pattern = dateFormat.toPattern();
        return pattern;
    }

    /**
     * Returns an output format using the date pattern of the given settings.
     * 
     * @param settings
     * @return
     */
    public static DateValueFormat createSettingsOutput(GlobalSettings settings) {
        // Locale settings are off here, so format() applies the settings pattern, and the MEDIUM
        // style is stored but not used for output.
        return new DateValueFormat(settings.getDateFormat().toPattern(), false,
                DateFormat.MEDIUM);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Covers the same four fields that equals compares, on top of super, so equal formats hash
        // alike. 1231 and 1237 are the values Boolean.hashCode uses.
        result = prime * result + (mDateFormat == null ? 0
                : mDateFormat.hashCode());
        result = prime * result + mDateStyle;
        result = prime * result + (mType == null ? 0 : mType.hashCode());
        result = prime * result + (mUseLocaleSettings ? 1231 : 1237);
        return result;
    }

    public DateValueType getType() {
        return mType;
    }

    @Override
    public Object parse(String value) {
        // Uses the default-locale instance only as a carrier for the stored pattern, whatever
        // mUseLocaleSettings says. With non-lenient parsing, out-of-range fields such as month 13
        // fail instead of rolling over.
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
        simpleDateFormat.applyPattern(getDateFormat());
        simpleDateFormat.setLenient(false);
        ParsePosition parsePosition = new ParsePosition(0);
        Object result = simpleDateFormat.parseObject(value, parsePosition);
        // A parse that stops early, such as a valid date followed by extra text, leaves the index
        // short of the length. Only a full match returns a Date; anything else returns the input
        // String unchanged.
        if ((result == null) || (parsePosition.getErrorIndex() != -1)
                || (parsePosition.getIndex() != value.length())) {
            result = value; // Keep original String value if partial parsing
                            // occurred
        }
        return result;
    }

    /**
     * Returns TRUE if the given DateTime format pattern is valid.
     * 
     * @param pattern
     * @return
     */
    public static boolean isValidPattern(String pattern) {
        // An empty pattern counts as valid.
        if (StringUtilities.isEmpty(pattern)) {
            return true;
        }

        // Only the syntax is checked: applyPattern throws IllegalArgumentException for bad pattern
        // letters.
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
        try {
            simpleDateFormat.applyPattern(pattern);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The value is a serialized date-time. If it does not deserialize, or formatting throws, the
     * raw value is returned unchanged.
     */
    @Override
    public String format(String value, Locale locale) {
        String result = value;
        Date date = DataModelNodeValueSerializer.deserializeDateTime(value);
        if (date != null) {
            try {
                if (isUseLocaleSettings()) {
                    int style = getDateStyle();
                    // A null type throws NullPointerException here, which the catch below turns
                    // into the raw value.
                    switch (getType()) {
                    case TIME:
                        result = DateFormat.getTimeInstance(style, locale).format(
                                date);
                        break;
                    case DATE:
                        result = DateFormat.getDateInstance(style, locale).format(
                                date);
                        break;
                    case BOTH:
                        result = DateFormat.getDateTimeInstance(style, style,
                                locale).format(date);
                        break;
                    }
                } else {
                    // The locale still supplies symbols such as month names, while the applied
                    // pattern replaces the MEDIUM layout.
                    SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
                    formatter.applyPattern(getDateFormat());
                    result = formatter.format(date);
                }
            } catch (Exception e) {
                // Keep the unformatted value
                result = value;
            }
        }
        return result;
    }

    @Override
    public AbstractValueFormat clone() {
        // The copy constructor copies every field. Strings and enum values are immutable, so the
        // copy is independent of this format.
        DateValueFormat result = new DateValueFormat(this);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Superclass state must match before the date settings are compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof DateValueFormat)) {
            return false;
        }
        DateValueFormat format = (DateValueFormat) obj;
        return Objects.equals(mDateFormat, format.mDateFormat)
                && (mDateStyle == format.mDateStyle)
                && Objects.equals(mType, format.mType)
                && (mUseLocaleSettings == format.mUseLocaleSettings);
    }
}
