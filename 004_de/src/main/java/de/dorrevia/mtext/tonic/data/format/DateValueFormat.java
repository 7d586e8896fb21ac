/*
 * Parses text into Date values and formats Date values back into text for a given language,
 * delegating all calendar work to the date-time formatter supplied by DataUtils. Every constructor
 * funnels into the five-argument one, and copy, clone, equals and hashCode all cover the same four
 * fields. parse and format make the same choice between two modes. They use the stored explicit
 * pattern only when locale settings are off and a pattern is present; otherwise they use the type
 * plus style pair. getDateFormat(Language) resolves the pattern in effect, and the extract methods
 * cut that pattern down to its date or time fields.
 */
package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Date;
import java.util.Objects;

public class DateValueFormat extends AbstractValueFormat<Date>
{
    /**
     * full pattern
     */
    public static final int FULL = 0;

    /**
     * long pattern
     */
    public static final int LONG = 1;

    /**
     * medium pattern
     */
    public static final int MEDIUM = 2;

    /**
     * short pattern
     */
    public static final int SHORT = 3;

    /**
     * Tells the formatter which part of the value a style-based pattern covers: the date, the
     * time, or both.
     */
    public static enum DateValueType
    {
        DATE, TIME, BOTH
    };

    private String mDateFormat;

    /**
     * Holds one of FULL, LONG, MEDIUM or SHORT; a null style passed to the constructor leaves it
     * at 0, which is FULL.
     */
    private int mDateStyle;

    private DateValueType mType;

    /**
     * When true, parse and format ignore mDateFormat and use mType with mDateStyle instead; a null
     * constructor argument leaves it false.
     */
    private boolean mUseLocaleSettings;

    public DateValueFormat(String dateFormat, Boolean formatUsingCurrentLocale, Integer dateStyle)
    {
        this(dateFormat, formatUsingCurrentLocale, dateStyle, DateValueType.BOTH);
    }

    public DateValueFormat(String dateFormat, Boolean formatUsingCurrentLocale, Integer dateStyle,
                           DateValueType type)
    {
        // The argument order differs from the target constructor (script, pattern, style, type,
        // locale flag), so the flag moves to the end here.
        this(null, dateFormat, dateStyle, type, formatUsingCurrentLocale);
    }

    public DateValueFormat(Script scriptObject, String dateFormat, Integer dateStyle,
                           DateValueType type, Boolean formatUsingCurrentLocale)
    {
        super(scriptObject);
        mDateFormat = dateFormat;
        if (dateStyle != null)
        {
            mDateStyle = dateStyle;
        }
        mType = type;
        if (formatUsingCurrentLocale != null)
        {
            mUseLocaleSettings = formatUsingCurrentLocale;
        }
    }

    protected DateValueFormat(DateValueFormat format)
    {
        super(format);
        mDateFormat = format.mDateFormat;
        mUseLocaleSettings = format.mUseLocaleSettings;
        mDateStyle = format.mDateStyle;
        mType = format.mType;
    }

    @Attribute(name = "date-format")
    public String getDateFormat()
    {
        return mDateFormat;
    }

    /**
     * With locale settings on and a non-null language, returns the formatter's default pattern for
     * mType and mDateStyle. If the language is null, the stored pattern is returned even when
     * locale settings are on.
     */
    public String getDateFormat(Language language)
    {
        if (isUseLocaleSettings() && language != null)
        {
            IDateTimeValueFormatter dateTimeFormatter = DataUtils.getDateTimeFormatter();
            return dateTimeFormatter.getDefaultPattern(language, mType, mDateStyle);
        }
        else
        {
            return mDateFormat;
        }
    }

    @Attribute(name = "date-style")
    public int getDateStyle()
    {
        return mDateStyle;
    }

    @Attribute(name = "use-current-locale")
    public boolean isUseLocaleSettings()
    {
        return mUseLocaleSettings;
    }

    public void setDateFormat(String dateFormat)
    {
        mDateFormat = dateFormat;
    }

    public void setUseLocaleSettings(boolean formatUsingCurrentLocale)
    {
        mUseLocaleSettings = formatUsingCurrentLocale;
    }

    public void setDateStyle(int dateStyle)
    {
        mDateStyle = dateStyle;
    }

    public void setType(DateValueType type)
    {
        mType = type;
    }

    public static DateValueFormat createOutputDefault(Language lang)
    {
        return createOutputDefault(lang, DateValueType.BOTH);
    }

    public static DateValueFormat createOutputDefault(Language lang, DateValueType type)
    {
        // The stored pattern is the language's MEDIUM pattern, but the locale flag is true. format
        // therefore uses type and style, and the pattern only takes effect if the flag is later
        // switched off.
        return new DateValueFormat(getDefaultPattern(lang, type, MEDIUM), Boolean.valueOf(true),
                Integer.valueOf(MEDIUM), type);
    }

    public static DateValueFormat createInputDefault(Language lang)
    {
        return createInputDefault(lang, DateValueType.BOTH);
    }

    public static DateValueFormat createInputDefault(Language lang, DateValueType type)
    {
        // The locale flag is false, so parse treats the language's MEDIUM pattern as a fixed
        // explicit pattern.
        return new DateValueFormat(getDefaultPattern(lang, type, MEDIUM), Boolean.valueOf(false),
                Integer.valueOf(MEDIUM), type);
    }

    private static String getDefaultPattern(Language lang, DateValueType type, int style)
    {
        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
        return formatter.getDefaultPattern(lang, type, style);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (mDateFormat == null ? 0 : mDateFormat.hashCode());
        result = prime * result + mDateStyle;
        result = prime * result + (mType == null ? 0 : mType.hashCode());
        result = prime * result + (mUseLocaleSettings ? 1231 : 1237);
        return result;
    }

    @Attribute(name = "date-type")
    public DateValueType getType()
    {
        return mType;
    }

    @Override
    public ParseResult<Date> parse(String value, Language language)
    {
        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
        try
        {
            Date date;
            // A format with locale settings off but a null pattern still falls back to type and
            // style rather than failing.
            if (!isUseLocaleSettings() && getDateFormat() != null)
            {
                date = formatter.parse(value, language, getDateFormat());
            }
            else
            {
                date = formatter.parse(value, language, getType(), getDateStyle());
            }
            return new ParseResult<Date>(date);
        }
        catch (IllegalArgumentException e)
        {
            // Only IllegalArgumentException from the formatter becomes an error result carrying
            // the raw input; any other exception propagates to the caller.
            return new ErrorParseResult<Date>(value);
        }
    }

    public static boolean isValidPattern(Language language, String pattern)
    {
        IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
        return formatter.isValidPattern(language, pattern);
    }

    @Override
    public String format(Object value, Language lang)
    {
        // Null yields null, and computed formats and non-Date values are returned as their
        // toString text without any pattern.
        if (value == null)
        {
            return null;
        }
        else if (isComputed())
        {
            return value.toString();
        }
        else if (value instanceof Date)
        {
            IDateTimeValueFormatter dateTimeFormatter = DataUtils.getDateTimeFormatter();
            Date date = (Date) value;
            if (!isUseLocaleSettings() && getDateFormat() != null)
            {
                return dateTimeFormatter.format(date, lang, getDateFormat());
            }
            else
            {
                return dateTimeFormatter.format(date, lang, getType(), getDateStyle());
            }
        }
        else
        {
            return value.toString();
        }
    }

    @Override
    public DateValueFormat clone()
    {
        DateValueFormat result = new DateValueFormat(this);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The base class check runs first; only then are the four date fields compared.
        if (!super.equals(obj))
        {
            return false;
        }
        if (!(obj instanceof DateValueFormat))
        {
            return false;
        }
        DateValueFormat format = (DateValueFormat) obj;
        if (Objects.equals(mDateFormat, format.mDateFormat) &&
            (mDateStyle == format.mDateStyle) && Objects.equals(mType, format.mType) &&
            (mUseLocaleSettings == format.mUseLocaleSettings))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String extractTimePattern(Language language)
    {
        char[] timePatternChars = new char[] { 'h', 'H', 'm', 's', 'S', 'a', 'k', 'K', 'z' };
        return extractPattern(timePatternChars, language);
    }

    public String extractDatePattern(Language language)
    {
        char[] datePatternChars = new char[] { 'G', 'y', 'M', 'w', 'W', 'D', 'd', 'F', 'E', 'u' };
        return extractPattern(datePatternChars, language);
    }

    /**
     * Copies characters while inside a run that starts with a letter from chars. A matching letter
     * switches copying on, and any other ASCII letter switches it off. Non-letters such as
     * separators keep the current state. Example with date letters on "dd.MM.yyyy HH:mm": d, '.',
     * M, '.', y and the following space are copied, and H stops copying, giving "dd.MM.yyyy ".
     */
    private String extractPattern(char[] chars, Language language)
    {
        String format = getDateFormat(language);
        StringBuilder result = new StringBuilder();
        // A null or empty effective pattern is returned as is, so callers may receive null.
        if (format == null || format.isEmpty())
        {
            return format;
        }
        boolean inPattern = false;
        for (int i = 0; i < format.length(); i++)
        {
            char c = format.charAt(i);
            if (isInArray(chars, c))
            {
                inPattern = true;
            }
            else if (isLetter(c))
            {
                inPattern = false;
            }
            if (inPattern)
            {
                result.append(c);
            }
        }
        // When no field letter matched, the whole pattern is returned instead of an empty string.
        return result.length() > 0 ? result.toString() : format;
    }

    private boolean isInArray(char[] array, char c)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (array[i] == c)
            {
                return true;
            }
        }
        return false;
    }

    private boolean isLetter(char c)
    {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
        {
            return true;
        }
        return false;
    }
}
