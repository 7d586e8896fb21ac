/*
 * Provides three shared date and time format sets (European, US and ISO). Each set holds short and
 * long date patterns and short and long time patterns as non-lenient SimpleDateFormat instances.
 * Date parsing tries the short pattern and then the long one; time parsing tries the long and then
 * the short one. A value is accepted only if a pattern consumes it completely. Because the
 * instances are static and shared, every parse and format call locks the SimpleDateFormat it uses,
 * and two factory methods pick an instance from an environment character or from an existing date
 * pattern.
 */
package de.dorrevia.mtext.editor.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** The date and time formats that are used by the MText date commands. */
public class MTextDateFormat {
	/**
	 * Midnight at the end of the first epoch day in the default zone. With a zone offset of +1
	 * hour, 86,400,000 - 3,600,000 = 82,800,000 ms, which is 00:00 local time on the following
	 * day. ZONE_OFFSET excludes daylight saving and is read once at class load.
	 */
	private static final Date MIDNINGHT = new Date(24L * 60L * 60L * 1000L -
	Calendar.getInstance().get(Calendar.ZONE_OFFSET));
	private static final String ISO_LONG_TIME_FORMAT = "HH:mm:ss";
	private static final String ISO_SHORT_TIME_FORMAT = "HH:mm";
	private static final String ISO_LONG_DATE_FORMAT = "yyyy-MM-dd";
	private static final String ISO_SHORT_DATE_FORMAT = "yy-MM-dd";

	private static final String US_LONG_TIME_FORMAT = ISO_LONG_TIME_FORMAT;
	private static final String US_SHORT_TIME_FORMAT = ISO_SHORT_TIME_FORMAT;
	private static final String US_LONG_DATE_FORMAT = "MM/dd/yyyy";
	private static final String US_SHORT_DATE_FORMAT = "MM/dd/yy";

	private static final String EUROPEAN_LONG_TIME_FORMAT = ISO_LONG_TIME_FORMAT;
	private static final String EUROPEAN_SHORT_TIME_FORMAT = ISO_SHORT_TIME_FORMAT;
	private static final String EUROPEAN_LONG_DATE_FORMAT = "dd.MM.yyyy";
	private static final String EUROPEAN_SHORT_DATE_FORMAT = "dd.MM.yy";

	private static final String ISO_NAME = "ISO";
	private static final String US_NAME = "US";
	private static final String EUROPEAN_NAME =  "European";

    private final String mName;
	private final DateFormat mShortDateFormat;
	private final DateFormat mLongDateFormat;
	private final DateFormat mLongTimeFormat;
	private final DateFormat mShortTimeFormat;

	private MTextDateFormat(final String name, final DateFormat shortDateFormat,
                            final DateFormat longDateFormat, final DateFormat shortTimeFormat, final DateFormat longTimeFormat) {
        mName = name;
		mShortDateFormat = shortDateFormat;
		mLongDateFormat = longDateFormat;
		mLongTimeFormat = longTimeFormat;
		mShortTimeFormat = shortTimeFormat;

		// With leniency off, out-of-range fields fail instead of rolling over, so "32.01.2020" is
		// rejected rather than read as 1 February.
		mShortDateFormat.setLenient(false);
		mLongDateFormat.setLenient(false);
		mShortTimeFormat.setLenient(false);
		mLongTimeFormat.setLenient(false);
	}

    @Override
    public String toString() {
        return mName;
    }

	public static final MTextDateFormat EUROPEAN = new MTextDateFormat(EUROPEAN_NAME,
			new SimpleDateFormat(EUROPEAN_SHORT_DATE_FORMAT),
			new SimpleDateFormat(EUROPEAN_LONG_DATE_FORMAT),
			new SimpleDateFormat(EUROPEAN_SHORT_TIME_FORMAT),
			new SimpleDateFormat(EUROPEAN_LONG_TIME_FORMAT));

	public static final MTextDateFormat US = new MTextDateFormat(US_NAME,
			new SimpleDateFormat(US_SHORT_DATE_FORMAT),
			new SimpleDateFormat(US_LONG_DATE_FORMAT),
			new SimpleDateFormat(US_SHORT_TIME_FORMAT),
			new SimpleDateFormat(US_LONG_TIME_FORMAT));

	public static final MTextDateFormat ISO = new MTextDateFormat(ISO_NAME,
			new SimpleDateFormat(ISO_SHORT_DATE_FORMAT),
			new SimpleDateFormat(ISO_LONG_DATE_FORMAT),
			new SimpleDateFormat(ISO_SHORT_TIME_FORMAT),
			new SimpleDateFormat(ISO_LONG_TIME_FORMAT));

	/** Parses a date in the short or the long date format. The whole value must match. */
	public Date parseDate(final String value) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Date result = parseShortDate(value, pos);

		// A ParsePosition parse returns null on failure instead of throwing, so both the index and
		// the error index are checked. An index short of the length means trailing text, e.g.
		// parsing "01.02.20x" stops before the x.
		if (pos.getIndex() != value.length() || pos.getErrorIndex() != -1) {
			pos = new ParsePosition(0);
			result = parseLongDate(value, pos);

			if (pos.getIndex() != value.length() || pos.getErrorIndex() != -1) {
				throw new ParseException("Unparseable date: \"" + value + "\"", pos.getErrorIndex());
			}
		}

		return result;
	}

	private Date parseLongDate(final String value, final ParsePosition pos) {
		// SimpleDateFormat keeps parsing state in the instance, and these instances are shared by
		// all threads, so each use holds that format's own lock.
		synchronized(mLongDateFormat) {
			return mLongDateFormat.parse(value, pos);
		}
	}

	private Date parseShortDate(final String value, final ParsePosition pos) {
		synchronized(mShortDateFormat) {
			return mShortDateFormat.parse(value, pos);
		}
	}

	String formatLongDate(final Date date) {
		synchronized(mLongDateFormat) {
			return mLongDateFormat.format(date);
		}
	}

	String formatLongTime(final Date date) {
		synchronized(mLongTimeFormat) {
			return mLongTimeFormat.format(date);
		}
	}

	/** Parses a time in the long or the short time format; midnight may also be written as hour 24. */
	public Date parseTime(final String value) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Date result = parseLongTime(value, pos);

		if (pos.getIndex() != value.length() || pos.getErrorIndex() != -1) {
			pos = new ParsePosition(0);
			result = parseShortTime(value, pos);

			if (pos.getIndex() != value.length() || pos.getErrorIndex() != -1) {
				// With leniency off, both parses reject hour 24, so midnight written as hour 24 is
				// matched as text against each time pattern. The cast holds because every instance
				// is built from a SimpleDateFormat.
				String midnight = formatMidnight(((SimpleDateFormat) mLongTimeFormat).toPattern());

				if (midnight.equals(value)) {
					return MIDNINGHT;
				}

				midnight = formatMidnight(((SimpleDateFormat) mShortTimeFormat).toPattern());

				if (midnight.equals(value)) {
					return MIDNINGHT;
				}

				throw new ParseException("Unparseable time: \"" + value + "\"", pos.getErrorIndex());
			}
		}

		return result;
	}

	private Date parseShortTime(final String value, final ParsePosition pos) {
		synchronized(mShortTimeFormat) {
			return mShortTimeFormat.parse(value, pos);
		}
	}

	private Date parseLongTime(final String value, final ParsePosition pos) {
		synchronized(mLongTimeFormat) {
			return mLongTimeFormat.parse(value, pos);
		}
	}

	/** Renders the time pattern with hour 24 and zero minutes and seconds. */
	private String formatMidnight(final String timeFormat) {
    	StringBuilder result = new StringBuilder();
    	boolean hour = false;
    	boolean minute = false;
    	boolean sec = false;

    	// Only the first H, m and s write digits, so "HH:mm:ss" gives "24:00:00" and "HH:mm" gives
    	// "24:00"; all other characters are copied.
    	for (int i = 0; i < timeFormat.length(); i++) {
    		final char c = timeFormat.charAt(i);

    		switch (c) {
    			case 'H' :  if (!hour) { hour = true; result.append("24"); } break;
    			case 'm' :  if (!minute) { minute = true; result.append("00"); } break;
    			case 's' :  if (!sec) { sec = true; result.append("00"); } break;

    			default :
    				result.append(c);
    				break;
    		}
    	}

    	return result.toString();
    }

    public static MTextDateFormat fromMTextEnvironmentCharacter(final char character) {
        switch (character) {
            case 'E' : return ISO;
            case 'U' : return US;
            
            case 'D' :
            // 'D' and every other character, including unknown ones, fall back to EUROPEAN.
            default : return EUROPEAN;
        }
    }
    
	public static MTextDateFormat fromDateFormat(final SimpleDateFormat dateFormat) {
		String pattern = dateFormat.toPattern();

		// Only the start of the pattern decides: "MM/dd/yy" gives US, "yyyy-MM-dd" or "yy-MM-dd"
		// gives ISO, and everything else, such as "dd.MM.yyyy", gives EUROPEAN.
		if (pattern.startsWith("MM/")) {
			return US;
		}
		else if (pattern.startsWith("yy")) {
			return ISO;
		}
		else {
			return EUROPEAN;
		}
	}
}
