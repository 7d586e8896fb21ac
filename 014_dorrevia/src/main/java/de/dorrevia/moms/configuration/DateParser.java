/*
 * Turns date strings into Date objects by trying formats in a fixed order until one parses. The
 * order is: a rewrite for UTC timestamps ending in 'Z', the Configuration's patterns, built-in
 * formats, then strict default-locale formats. The first success wins, so the order decides how an
 * ambiguous string is read. If all fail, a database current-time function name yields the current
 * time, and anything else raises IllegalArgumentException. Each parse locks the DateFormat it
 * uses.
 */
package de.dorrevia.moms.configuration;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.DateParsePattern;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateParser implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final String OMS_CURRENT_TIME_FUNCTION	= "SYSTEMTIME";
	/**
	 * Matched case-insensitively as whole strings; the quotes in "'NOW'" are part of the name to
	 * match.
	 */
	private static final String[] DATABASE_SYSDATE_FUNCTIONS = { 
		"SYSTEMTIME", 	// MOMS
		"SYSDATE", 		// ORACLE on all platforms
		"'NOW'", 		// SYBASE on all platforms
		"CURRENT TIMESTAMP", 	// DB2 on all platforms
		"GETDATE()", 	// MSSQL
		"CURRENT_TIMESTAMP"
	};
	
	private static final String COMPATIBLE_DATE_FORMAT_PATTERN = "dd.MM.yyyy HH:mm:ss";
	/**
	 * One instance shared by all callers, so it is only used inside the static synchronized
	 * formatToCompatibleString.
	 */
	private static final DateFormat COMPATIBLE_DATE_FORMAT = new SimpleDateFormat( COMPATIBLE_DATE_FORMAT_PATTERN );
	
	private List<DateFormat> configuredDateFormats;
	private final DateFormat timestampFormatTimeZone;

	private List<DateParsePattern> dateParsePatterns;
	
	/**
	 * Configured patterns go in first, so they are tried before every built-in format; an invalid
	 * one aborts construction with ConfigurationException. An empty pattern list leaves only the
	 * built-ins.
	 */
	public DateParser( Configuration configuration ) throws ConfigurationException {
		this.configuredDateFormats = new ArrayList<DateFormat>();

		this.dateParsePatterns = configuration.getDateParsePatterns();
		for( DateParsePattern dateParsePattern : this.dateParsePatterns ) {
			String pattern = dateParsePattern.getPattern();
			try {
				DateFormat dateFormat = new SimpleDateFormat( pattern );
				this.configuredDateFormats.add( dateFormat );
			} catch( IllegalArgumentException e ) {
				throw new ConfigurationException( "Invalid date format string '" + pattern + "' configured.", e );
			}
		}

		this.configuredDateFormats.add( new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US ) );
		// ISO 8601 with a colon in the timezone offset
		this.configuredDateFormats.add( new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX" ) );
		this.configuredDateFormats.add( new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX" ) );
		this.configuredDateFormats.add( new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ" ) );
		// Placed after the offset variants because DateFormat.parse(String) need not consume the
		// whole text: earlier, it would match their leading part and drop the offset.
		this.configuredDateFormats.add( new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" ) );
		this.timestampFormatTimeZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
		
		this.configuredDateFormats.add( DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault() ) );
		this.configuredDateFormats.add( new SimpleDateFormat( "MMM d, y h:mm:ss a" ) );
		// Same pattern as COMPATIBLE_DATE_FORMAT_PATTERN, so output of formatToCompatibleString
		// parses back here.
		this.configuredDateFormats.add( new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" ) );
	}

	public Date parseDate( String dateString ) throws IllegalArgumentException {
		// UTC timestamp with milliseconds and trailing 'Z': replace 'Z' by "+0000"
		if( dateString.length() == 24 && dateString.endsWith("Z") && dateString.charAt(10) == 'T' ) {
			// Example: "2010-07-12T08:09:37.123Z" has length 24 and 'T' at index 10; its first 23
			// characters plus "+0000" give "2010-07-12T08:09:37.123+0000", read as UTC.
			StringBuilder ts = new StringBuilder( dateString.substring(0, 23) );
			ts.append("+0000");
			
			Date date;
			try {
				date = parseSynchronized( timestampFormatTimeZone, ts.toString(), null );
				return date;
			} catch (ParseException e2) {
				// nothing to do, try next one
			}
		}
		
		
		for( DateFormat dateFormat : this.configuredDateFormats ) {
			try {
				Date date = parseSynchronized( dateFormat, dateString, null );
				return date;
			} catch( ParseException e ) {
				// trying next;
			}
		}
		try {
			DateFormat dateFormat = DateFormat.getDateTimeInstance();
			// Strict parsing, so out-of-range fields such as month 13 fail instead of rolling
			// over; a fresh default-style instance is built on each call.
			Date date = parseSynchronized( dateFormat, dateString, false );
			return date;
		} catch( ParseException e ) {
			// trying next;
		}
		try {
			// Date-only format; a match yields midnight of that day in the default time zone.
			DateFormat dateFormat = DateFormat.getDateInstance();
			Date date = parseSynchronized( dateFormat, dateString, false );
			return date;
		} catch( ParseException e ) {
			// Reached only after every format failed, so a string that parses as a date is never
			// taken as a function name.
			if( isDatabaseDateFunction(dateString) ) {
				// The JVM's current time, not the database's.
				return new Date();
			}
			throw new IllegalArgumentException( "String '" + dateString + "' is not date of configured formats " + this.dateParsePatterns + " and no known database functions (" + Arrays.toString( DATABASE_SYSDATE_FUNCTIONS ) + ")." );
		}
	}
	
	private Date parseSynchronized( DateFormat dateFormat, String source, Boolean lenient ) throws ParseException {
		// DateFormat is not threadsafe, so parsing is done under its lock
		synchronized( dateFormat ) {
			if( lenient != null ) {
				dateFormat.setLenient( lenient );
			}
			return dateFormat.parse( source );
		}
	}

	/**
	 * Prints the current date, then parses a fixed sample with a 12-hour pattern and prints the
	 * result or the stack trace.
	 */
	public static void main( String args[] ) {
		Date date = new Date();
		System.out.println( date.toString() );
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "EEE MMM dd hh:mm:ss zzzz yyyy", Locale.ENGLISH );
		try {
			Date parsedDate = simpleDateFormat.parse( "Mon Jul 12 10:09:37 CEST 2010" );
			System.out.println( "Parsed: " + parsedDate.toString() );
		} catch( ParseException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * @return an threadsafe way to format a date with '{@value #COMPATIBLE_DATE_FORMAT_PATTERN}' pattern
	 */
	public static synchronized String formatToCompatibleString( Date date ) {
		// DateFormat should not used as static fields because of thread safety violation when used concurrently
		return COMPATIBLE_DATE_FORMAT.format( date );
	}
	
	/**
	 * Exact case-insensitive match only; surrounding spaces do not match, and a null text throws
	 * NullPointerException.
	 */
	public static boolean isDatabaseDateFunction( String text ) {
		for( String dbDateFunction : DATABASE_SYSDATE_FUNCTIONS ) {
			if( text.equalsIgnoreCase( dbDateFunction ) ) {
				return true;
			}
		}
		return false;
	}

}
