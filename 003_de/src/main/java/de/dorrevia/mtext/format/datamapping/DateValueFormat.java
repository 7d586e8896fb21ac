/*
 * Formats serialized date/time strings for display and parses text back into dates. When
 * mUseLocaleSettings is set, output follows the locale's built-in style for date, time or both.
 * Otherwise it follows an explicit SimpleDateFormat pattern, which parse uses in every case.
 * Static factories build defaults from a locale's pattern: output defaults use the locale style,
 * the input default uses the pattern, and the typed output default wraps MEDIUM and SHORT variants
 * in an AlternateValueFormat. Text that does not parse in full, and a value that cannot be
 * formatted, come back as the input string.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.util.StringUtilities;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Format for date values realized by {@link SimpleDateFormat}.
 *
 */
public class DateValueFormat extends AbstractValueFormat
{
    /**
     * Pattern that parse always uses and that format uses only when mUseLocaleSettings is false.
     */
    private String mDateFormat;

    private boolean mUseLocaleSettings;

    /**
     * A java.text.DateFormat style constant such as MEDIUM or SHORT; format reads it only when
     * mUseLocaleSettings is true.
     */
    private int mDateStyle;

    /**
     * In the locale-style branch of format, DATE and TIME select date-only or time-only output,
     * and BOTH selects combined output.
     */
    private DateValueType mType;

    public DateValueFormat(String dateFormat, boolean useLocaleSettings, int dateStyle)
    {
        // Uses BOTH as the type.
        this(dateFormat, useLocaleSettings, dateStyle, DateValueType.BOTH);
    }

    public DateValueFormat(
        String dateFormat,
        boolean useLocaleSettings,
        int dateStyle,
        DateValueType type)
    {
        mDateFormat = dateFormat;
        mUseLocaleSettings = useLocaleSettings;
        mDateStyle = dateStyle;
        mType = type;
    }

    /**
     * Copy constructor used by clone; the superclass copies its own state, then the four fields
     * here are copied.
     */
    protected DateValueFormat(DateValueFormat format)
    {
        super(format);
        mDateFormat = format.mDateFormat;
        mUseLocaleSettings = format.mUseLocaleSettings;
        mDateStyle = format.mDateStyle;
        mType = format.mType;
    }

    public String getDateFormat()
    {
        return mDateFormat;
    }

    public int getDateStyle()
    {
        return mDateStyle;
    }

    public boolean isUseLocaleSettings()
    {
        return mUseLocaleSettings;
    }

    public void setDateFormat(String dateFormat)
    {
        mDateFormat = dateFormat;
    }

    public void setUseLocaleSettings(boolean useLocaleSettings)
    {
        mUseLocaleSettings = useLocaleSettings;
    }

    public void setDateStyle(int dateStyle)
    {
        mDateStyle = dateStyle;
    }

    public void setType(DateValueType type)
    {
        mType = type;
    }

    /**
     * Takes the MEDIUM and SHORT patterns from the locale and turns locale settings on for both;
     * the medium variant is passed in the first and third positions.
     */
    public static AbstractValueFormat createOutputDefault(Locale locale, DateValueType type)
    {
        DateValueFormat mediumFormat =
            new DateValueFormat(getDefaultPattern(locale, type, DateFormat.MEDIUM), true,
                DateFormat.MEDIUM, type);
        DateValueFormat shortFormat =
            new DateValueFormat(getDefaultPattern(locale, type, DateFormat.SHORT), true,
                DateFormat.SHORT, type);
        return new AlternateValueFormat(mediumFormat, shortFormat, mediumFormat);
    }

    public static DateValueFormat createOutputDefault(Locale locale)
    {
        return new DateValueFormat(getDefaultPattern(locale, DateValueType.BOTH,
            DateFormat.MEDIUM), true, DateFormat.MEDIUM, DateValueType.BOTH);
    }

    /**
     * Unlike createOutputDefault, turns locale settings off, so format also uses the locale's
     * MEDIUM pattern instead of the style.
     */
    public static DateValueFormat createInputDefault(Locale locale)
    {
        return new DateValueFormat(getDefaultPattern(locale, DateValueType.BOTH,
            DateFormat.MEDIUM), false, DateFormat.MEDIUM, DateValueType.BOTH);
    }

    /**
     * Reads the pattern string of the JDK's locale-specific format; DATE and TIME get date-only or
     * time-only instances, and any other type gets a date-time instance with the same style for
     * both parts.
     */
    private static String getDefaultPattern(Locale locale, DateValueType type, int dateStyle)
    {
        SimpleDateFormat simpleDateFormat; 

        switch(type)
        {
        
            case DATE:
            {
                simpleDateFormat =
                    (SimpleDateFormat) SimpleDateFormat.getDateInstance(dateStyle, locale);
                break;
            }

            case TIME:
            {
                simpleDateFormat =
                    (SimpleDateFormat) SimpleDateFormat.getTimeInstance(dateStyle, locale);
                break;            
            }

            default:
            {
                simpleDateFormat =
                    (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(dateStyle, dateStyle,
                        locale);
                break;
            }
        }

        String pattern = simpleDateFormat.toPattern();
        return pattern;
    }

    /**
     * Copies the pattern of the global settings' date format, with locale settings off and BOTH as
     * the type.
     */
    public static DateValueFormat createSettingsOutput(GlobalSettings settings)
    {
        return new DateValueFormat(settings.getDateFormat().toPattern(), false, DateFormat.MEDIUM);
    }

    /**
     * Adds the same fields that equals compares onto the superclass hash, with 1231/1237 as the
     * usual boolean hash values, so equal formats hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mDateFormat == null) ? 0 : mDateFormat.hashCode());
        result = prime * result + mDateStyle;
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        result = prime * result + (mUseLocaleSettings ? 1231 : 1237);
        return result;
    }

    public DateValueType getType()
    {
        return mType;
    }

    @Override
    public Object parse(String value)
    {
        // The default date-time instance only carries the pattern set next; turning lenient mode
        // off rejects out-of-range fields such as month 13 instead of rolling them over.
        SimpleDateFormat parser =
            (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
        parser.applyPattern(getDateFormat());
        parser.setLenient(false);
        ParsePosition parsePosition = new ParsePosition(0);
        Object result = parser.parseObject(value, parsePosition);
        // Success needs no error index and the whole input consumed: for an input of 11 characters
        // whose pattern match ends at index 10, the index check fails and the string itself is
        // returned.
        if ((result == null) || (parsePosition.getErrorIndex() != -1) ||
            (parsePosition.getIndex() != value.length()))
        {
            result = value;
        }
        return result;
    }

    /**
     * A pattern that StringUtilities.isEmpty reports as empty counts as valid; any other pattern
     * is valid exactly when applyPattern accepts it without IllegalArgumentException.
     */
    public static boolean isValidPattern(String pattern)
    {
        if (StringUtilities.isEmpty(pattern))
        {
            return true;
        }

        SimpleDateFormat parser =
            (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance();
        try
        {
            parser.applyPattern(pattern);
            return true;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }

    }

    @Override
    public String format(String value, Locale locale)
    {
        String result = value;
        // When the serialized value cannot be read as a date, deserializeDateTime's null skips
        // formatting and the value is returned unchanged.
        Date date = DataModelNodeValueSerializer.deserializeDateTime(value);
        if (date != null)
        {
            try
            {
                // The locale-style branch uses only style, type and locale and ignores
                // mDateFormat.
                if (isUseLocaleSettings())
                {
                    int style = getDateStyle();
                    switch (getType())
                    {
                        case DATE:
                        {
                            result = DateFormat.getDateInstance(style, locale).format(date);
                            break;
                        }
                        case TIME:
                        {
                            result =
                                DateFormat.getTimeInstance(style,
                                    locale).format(date);
                            break;
                        }
                        default:
                        {
                            result =
                                DateFormat.getDateTimeInstance(style, style,
                                    locale).format(date);
                            break;
                        }
                    }
                }
                else
                {
                    // The MEDIUM instance only supplies the locale's symbols, such as month names;
                    // applyPattern replaces its pattern.
                    SimpleDateFormat formatter =
                        (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
                    formatter.applyPattern(getDateFormat());
                    result = formatter.format(date);
                }
            }
            catch (Exception e)
            {
                // Any exception while formatting, for example from an invalid pattern, falls back
                // to the raw value.
                result = value;
            }
        }
        return result;
    }

    @Override
    public AbstractValueFormat clone()
    {
        DateValueFormat result = new DateValueFormat(this);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The superclass must agree first; then the pattern is compared null-aware and style, type
        // and the locale flag are compared directly.
        if (!super.equals(obj))
        {
            return false;
        }
        if (!(obj instanceof DateValueFormat))
        {
            return false;
        }
        DateValueFormat format = (DateValueFormat) obj;
        if ((mDateFormat == null ? format.mDateFormat == null
            : mDateFormat.equals(format.mDateFormat)) &&
            (mDateStyle == format.mDateStyle) && (mType == format.mType) &&
            (mUseLocaleSettings == format.mUseLocaleSettings))
        {
            return true;
        }
        return false;
    }

    public static enum DateValueType
    {
        DATE,

        TIME,

        BOTH;
    }
}
