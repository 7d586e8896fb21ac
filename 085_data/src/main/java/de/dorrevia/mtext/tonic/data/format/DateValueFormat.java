package de.dorrevia.mtext.tonic.data.format;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Date;
import java.util.Objects;

/**
 * Manages a date pattern that can be applied to display the contained value with a special format
 * to the user (Date value only).
 */
public class DateValueFormat extends AbstractValueFormat<Date> {
	
	//
	// constants
	//
	public static final int FULL = 0;
	/**
	 * These are the style numbers passed to IDateTimeValueFormatter. DateTimeValueFormatterImpl
	 * gives any other number its medium formats.
	 */
	public static final int LONG = 1;
	public static final int MEDIUM = 2;
	public static final int SHORT = 3;
	
	//
	// instance fields
	//
	/**
	 * The date pattern. It is used when the locale settings are not used.
	 */
	private String mDateFormat;
	
	/**
	 * Associates a date style that can be converted to the preferred date format of the
	 * formatter implementation.
	 * 
	 * The corresponding values are {@link #FULL}, {@link #LONG}, {@link #MEDIUM} or {@link #SHORT}.
	 */
	private int mDateStyle;
	
	/**
	 * True when the locale information of the Language that must be handed over to the format/parse methods
	 * must be used, false when the preset date format must be used.
	 */
	private boolean mUseLocaleSettings;

	/**
	 * @see DateValueType
	 */
	private DateValueType mType;

	/**
	 * Whether a value holds a date, a time or both.
	 */
	public enum DateValueType {
		DATE,
		TIME,
		BOTH
	}
	
	
    /**
     * @param dateFormat DateTimeFormatInfo pattern
     * @param useLocaleSettings if this is set tho true style information is used to calculate the date format
     * @param dateStyle definition of how the date is formatted
     */
	public DateValueFormat(String dateFormat, Boolean useLocaleSettings, Integer dateStyle) {
		// Without an explicit type the value is treated as both date and time.
		this(dateFormat, useLocaleSettings, dateStyle, DateValueType.BOTH);
	}

	public DateValueFormat(String dateFormat, Boolean useLocaleSettings, Integer dateStyle, DateValueType type) {
		this(null, dateFormat, dateStyle, type, useLocaleSettings);
	}


    /**
     * A null dateStyle leaves the style at 0, which is FULL. A null useLocaleSettings leaves the
     * flag false. A null type is stored as is.
     */
    public DateValueFormat(Script scriptObject, String dateFormat, Integer dateStyle, DateValueType type, Boolean useLocaleSettings) {
        super(scriptObject);
        this.mDateFormat = dateFormat;
        if (dateStyle != null) {
        	this.mDateStyle = dateStyle;
        }
        this.mType = type;
        if (useLocaleSettings != null) {
        	this.mUseLocaleSettings = useLocaleSettings;
        }
    }
	
    /**
     * Creates a new format that is a clone of the given one.
     * @param format
     */
	protected DateValueFormat(DateValueFormat format) {
		// Every field must be copied here and also compared in equals and hashCode, so that a
		// clone stays equal to its source.
		super(format);
		this.mDateFormat = format.mDateFormat;
		this.mUseLocaleSettings = format.mUseLocaleSettings;
		this.mDateStyle = format.mDateStyle;
		this.mType = format.mType;
	}

    /**
     * @return the dateFormat
     */
	@Attribute(name = "date-format")
	public String getDateFormat() {
		return mDateFormat;
	}

	public String getDateFormat(Language language) {
		// The locale pattern is used only when the flag is set and a language is given. Otherwise
		// the stored pattern is returned, which may be null.
		if (isUseLocaleSettings() && language != null) {
			IDateTimeValueFormatter dateTimeFormatter = DataUtils.getDateTimeFormatter();
			return dateTimeFormatter.getDefaultPattern(language, mType, mDateStyle);
		}
		return mDateFormat;
	}

	/**
	 * @return the dateStyle
	 */
	@Attribute(name = "date-style")
	public int getDateStyle() {
		return mDateStyle;
	}
	
    /**
     * @return the useLocaleSettings
     */
	@Attribute(name = "use-current-locale")
	public boolean isUseLocaleSettings() {
		return mUseLocaleSettings;
	}
	
	
	/**
	 * @param dateFormat the dateFormat to set
	 */
	public void setDateFormat(String dateFormat) {
		mDateFormat = dateFormat;
	}
	
    /**
     * @param useLocaleSettings the useLocaleSettings to set
     */
	public void setUseLocaleSettings(boolean useLocaleSettings) {
		mUseLocaleSettings = useLocaleSettings;
	}

	/**
	 * @param dateStyle the dateStyle to set
	 */
	public void setDateStyle(int dateStyle) {
		mDateStyle = dateStyle;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(DateValueType type) {
		mType = type;
	}

	/**
	 * Creates a default format for the output field
	 * 
	 * @param lang
	 *            used language that is needed to use the correct default format
	 * @return default date value format for output fields
	 */
	public static DateValueFormat createOutputDefault(Language lang) {
		return createOutputDefault(lang, DateValueType.BOTH);
	}

	/**
	 * Creates a default format for the output field
	 * 
	 * @param lang
	 *            used language that is needed to use the correct default format
	 * @param type
	 *            the date-value-type to be used
	 * @return default date value format for output fields
	 */
	public static DateValueFormat createOutputDefault(Language lang, DateValueType type) {
		// Output formats follow the locale. The medium pattern for lang is still stored, and
		// getDateFormat() returns it.
		return new DateValueFormat(getDefaultPattern(lang, type, DateValueFormat.MEDIUM), true, DateValueFormat.MEDIUM, type);
	}
	
	/**
	 * Creates a default format for the input field
	 * 
	 * @param lang
	 *            used language that is needed to use the correct default format
	 * @return default date value format for input fields
	 */
	public static DateValueFormat createInputDefault(Language lang) {
		return createInputDefault(lang, DateValueType.BOTH);
	}

	/**
	 * Creates a default format for the input field
	 * 
	 * @param lang
	 *            used language that is needed to use the correct default format
	 * @param type
	 *            the date-value-type to be used
	 * @return default date value format for input fields
	 */
	public static DateValueFormat createInputDefault(Language lang, DateValueType type) {
		// Input formats do not follow the locale. The medium pattern of lang at creation time is
		// stored, and parse and format use it from then on.
		return new DateValueFormat(getDefaultPattern(lang, type, DateValueFormat.MEDIUM), false, DateValueFormat.MEDIUM, type);
	}

	
	
	private static String getDefaultPattern(Language lang, DateValueType type, int style) {
		IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
		return formatter.getDefaultPattern(lang, type, style);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mDateFormat == null) ? 0 : mDateFormat.hashCode());
		result = prime * result + mDateStyle;
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (mUseLocaleSettings ? 1231 : 1237);
		return result;
	}

	/**
	 * The data type.
	 * 
	 * @return the mType
	 */
	@Attribute(name = "date-type")
	public DateValueType getType() {
		return mType;
	}

	@Override
	public ParseResult<Date> parse(String value, Language language) {
		IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
		try {
			Date date;
			// A null stored pattern also falls back to style-based parsing. A parse failure
			// arrives as IllegalArgumentException and becomes an ErrorParseResult holding the raw
			// text.
			if (isUseLocaleSettings() || getDateFormat() == null) {
				date = formatter.parse(value, language, getType(), getDateStyle());
			}
			else {
				date = formatter.parse(value, language, getDateFormat());
			}
			return new ParseResult<Date>(date);
		} catch (IllegalArgumentException e) {
			return new ErrorParseResult<Date>(value);
		}
	}

	/**
	 * Checks if the given pattern is a valid date pattern for the locale that has been provided.
	 * 
	 * @param language
	 *            the language that contains the locale info that is needed to check if the given pattern is valid
	 * @param pattern
	 *            the pattern to be checked
	 * @return true if the given pattern is valid for the locale that has been provided, otherwise false
	 */
	public static boolean isValidPattern(Language language, String pattern) {
		IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
		return formatter.isValidPattern(language, pattern);
	}
	
	@Override
	public String format(Object value, Language lang) {
		// Null yields null. Computed values and non-Date objects are returned through toString
		// without any date formatting.
		if (value == null) {
			return null;
		}
		if (isComputed()) {
			return value.toString();
		}

		if (value instanceof java.util.Date == false) {
			return value.toString();
		}
		
		java.util.Date date = (java.util.Date)value;

		IDateTimeValueFormatter dateTimeFormatter = DataUtils.getDateTimeFormatter();
		// This makes the same choice as parse: the style is used when locale settings are on or no
		// pattern is stored.
		if (isUseLocaleSettings() || getDateFormat() == null) {
			return dateTimeFormatter.format(date, lang, getType(), getDateStyle());
		}
		else {
			return dateTimeFormatter.format(date, lang, getDateFormat());
		}
	}

	@Override
	public DateValueFormat clone() {
		DateValueFormat result = new DateValueFormat(this);
		return result;
	}
	
    @Override
    public boolean equals(Object obj) {
        // The superclass check runs first, then the type check guards the cast.
        if (super.equals(obj) == false) {
            return false;
        }
        if (obj instanceof DateValueFormat == false) {
            return false;
        }
        DateValueFormat format = (DateValueFormat)obj;
        return Objects.equals(mDateFormat, format.mDateFormat) &&
               mDateStyle == format.mDateStyle &&
               Objects.equals(mType, format.mType) &&
               mUseLocaleSettings == format.mUseLocaleSettings;
    }
    
    /**
     * Extracts the time pattern from the date format pattern associated to the given object.
     * A time pattern is defined here as those that consists of any character from the following set: <code>h,H,m,s,S,a,k,K,z</code>.
     * Other letters, and what follows them up to the next character of the set, are left out.
	 * @param language the language determining the date format
     * @return time pattern, or the whole date format when it contains none of these characters
     */
    public String extractTimePattern(Language language) {
    	char[] timePatternChars = { 'h', 'H', 'm', 's', 'S', 'a', 'k', 'K', 'z' };
    	return extractPattern(timePatternChars, language);
    }
 
    /**
     * Extracts the date pattern from the date format pattern associated to the given object.
     * A date pattern is defined here as those that consists of any character from the following set: <code>G,y,M,w,W,D,d,F,E,u</code>.
     * Other letters, and what follows them up to the next character of the set, are left out.
	 * @param language the language determining the date format
     * @return date pattern, or the whole date format when it contains none of these characters
     */
    public String extractDatePattern(Language language) {
    	char[] datePatternChars = { 'G', 'y', 'M', 'w', 'W', 'D', 'd', 'F', 'E', 'u' };
    	return extractPattern(datePatternChars, language);
    }
    
    /**
     * Extracts from the date format (see {@link #getDateFormat(Language)}) for
     * the given language those parts of the date format pattern associated with these chars.
     * Other letters, and what follows them up to the next of the given chars, are left out.
     * @param chars the chars to consider
     * @param language the language determining the date format
     * @return associated parts of the date pattern, or the whole date format when none are found
     */
    private String extractPattern(char[] chars, Language language) {
    	// Which pattern is scanned depends on the locale flag and the language; see
    	// getDateFormat(Language).
    	String format = getDateFormat(language);
    	StringBuilder result = new StringBuilder();
    	if (format != null && format.isEmpty() == false) {
        	// A letter from chars starts a run. The run continues through non-letters until a
        	// letter outside chars ends it. Example with the time set on "dd.MM.yyyy HH:mm": the
        	// date letters are skipped, "HH" starts a run and ':' is kept, giving "HH:mm". With
        	// the date set, the same input gives "dd.MM.yyyy " with a trailing space, because the
        	// space follows 'y' before 'H' ends the run.
        	boolean inPattern = false;
    		for (int i = 0; i < format.length(); i++) {
    			char c = format.charAt(i);
    			if (isInArray(chars, c)) {
    				inPattern = true;
    			}
    			else if (isLetter(c)) {
    				inPattern = false;
    			}
    			if (inPattern == true) {
    				result.append(c);
    			}
    		}
    	}
    	// When nothing matched, or the format is empty or null, the whole format is returned
    	// unchanged, possibly null.
    	return result.length() > 0 ? result.toString() : format;
    }

    /**
     * Checks if the given character is contained in the given char array.
     * @param array
     * @param c
     * @return true if the given character is contained in the given char array, otherwise false
     */
    private boolean isInArray(char[] array, char c) {
    	for (int i = 0; i < array.length; i++) {
    		if (array[i] == c) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Checks if the given character is a letter (i.e. from the set [A-Za-z]).
     * @param c
     * @return true if the given character is a letter (i.e. from the set [A-Za-z]),
     *         otherwise false
     */
    private boolean isLetter(char c) {
    	// Only ASCII letters count, so digits, punctuation and other characters never end a run.
    	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
