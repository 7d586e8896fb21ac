/*
 * Holds the formatting environment of one client instance: the constructor copies date, time and
 * number settings from the server's init data into a GlobalSettings object and fixes three special
 * characters, and the getters serve them. Each instance getter apart from getGlobalSettings and
 * getModelNameTokenInternal first checks the owning instance and throws
 * MTextInstanceClosedException when it is closed. A combined date-time format is cached from the
 * current date and time patterns and rebuilt only by the constructor and setGlobalSettings.
 * toString(Object) chooses among these formats by the value's runtime type.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.Configuration;
import de.dorrevia.mtext.api.Environment;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.clientserver.TaskResultInit;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.localization.UserLanguage;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;

public class EnvironmentImpl implements Environment {

	private static final String IMPLEMENTATION_VERSION_UNKNOWN = "<unknown>";

	protected static final String DEFAULT_FORMAT_DATE = "dd.MM.yyyy";

	protected static final String DEFAULT_FORMAT_TIME = "HH:mm:ss";

	protected MTextImpl mMText;

	/**
	 * Cached separately from mGlobalSettings, so it follows changed date or time patterns only
	 * after rebuildDateTimeFormat runs.
	 */
	protected DateFormat mDateTimeFormat;

	protected DecimalFormat mDecimalFormat;

	/**
	 * This character and the two below get fixed values in the constructor rather than from server
	 * data, and nothing in this class changes them later.
	 */
	protected char mModelNameToken;

	protected Configuration mConfiguration;

	protected char mProtectedBlank;

	protected char mTabulator;

	/**
	 * getGlobalSettings hands out this same object, so format changes made through it do not reach
	 * mDateTimeFormat until a rebuild.
	 */
	private GlobalSettings mGlobalSettings = new GlobalSettings();

	private static final String PROPERTY_PREFIX = "de.dorrevia.mtext.env.";

	EnvironmentImpl(MTextImpl mtext, TaskResultInit data, Configuration config) {
		mMText = mtext;
		// A null format in the server data keeps the pattern GlobalSettings already holds.
		if (data.getDateFormat() != null) {
			mGlobalSettings.setDateFormat(data.getDateFormat());
		}
		if (data.getTimeFormat() != null) {
			mGlobalSettings.setTimeFormat(data.getTimeFormat());
		}
		// Must come after both format assignments so the cached pattern joins the server-supplied
		// ones.
		rebuildDateTimeFormat();
		mDecimalFormat = data.getDecimalFormat();
		mGlobalSettings.setDecimalSeparator(data.getDecimalSeparator());
		mGlobalSettings.setDefaultLocale(UserLanguage.getLanguageLocale(data
				.getDefaultLanguage()));
		mModelNameToken = '#';
		mProtectedBlank = '^';
		mTabulator = ';';
		mGlobalSettings.setThousandsSeparator(data.getThousandsSeparator());
		mGlobalSettings.setLeftSign(data.isLeftSign());
		
		mGlobalSettings.setSignPasswordChecked(data.getSignPasswordChecked());
		
		mGlobalSettings.setDocTypeHandling(data.getDocTypeHandling());
		
		Debug.setServerImplementationVersion(data.getServerVersion());
		Debug.setClientImplementationVersion(getImplementationVersion());
		
		mConfiguration = config;
	}

	public static String getImplementationVersion() {
		// Comes from the package's Implementation-Version, normally set in the jar manifest; null
		// becomes "<unknown>" so callers never get null.
		String res = EnvironmentImpl.class.getPackage().getImplementationVersion();
		return (res == null ? IMPLEMENTATION_VERSION_UNKNOWN : res);
	}

	protected void checkInstanceClosed() throws MTextInstanceClosedException {
		// With no owner set, every checked getter throws as if the instance were closed.
		if (mMText != null) {
			mMText.checkInstanceClosed();
		} else {
			throw new MTextInstanceClosedException("MText instance is null.");
		}
	}

	/**
	 * Joins the patterns with one space, e.g. "dd.MM.yyyy" and "HH:mm:ss" give "dd.MM.yyyy
	 * HH:mm:ss"; both formats must be non-null.
	 */
	protected void rebuildDateTimeFormat() {
		String pattern = null;
		SimpleDateFormat dateFormat = mGlobalSettings.getDateFormat();
		SimpleDateFormat timeFormat = mGlobalSettings.getTimeFormat();
		pattern = dateFormat.toPattern() + " " + timeFormat.toPattern();
		mDateTimeFormat = new SimpleDateFormat(pattern);
	}

	public DateFormat getDateFormat() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mGlobalSettings.getDateFormat();
	}

	public DateFormat getTimeFormat() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mGlobalSettings.getTimeFormat();
	}

	public DateFormat getDateTimeFormat() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mDateTimeFormat;
	}

	public DecimalFormat getDecimalFormat() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mDecimalFormat;
	}

	public char getDecimalSeparator() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mGlobalSettings.getDecimalSeparator();
	}

	public Locale getDefaultLocale() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mGlobalSettings.getDefaultLocale();
	}

	@Override
	public char getModelNameToken() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mModelNameToken;
	}

	/**
	 * Skips the closed check, so code in this package can read the token after the instance
	 * closes.
	 */
	char getModelNameTokenInternal() {
		return mModelNameToken;
	}

	/**
	 * Builds a fresh snapshot with every key prefixed, e.g. "de.dorrevia.mtext.env.ModelNameToken"
	 * maps to "#".
	 */
	public Properties getProperties() throws MTextInstanceClosedException{
		// Pattern strings, not formatted values, are stored; a null decimal format or default
		// locale makes this throw.
		checkInstanceClosed();
		Properties result = new Properties();
		result.setProperty(PROPERTY_PREFIX + "DateFormat", mGlobalSettings.getDateFormat()
				.toPattern());
		result.setProperty(PROPERTY_PREFIX + "TimeFormat", mGlobalSettings.getTimeFormat()
				.toPattern());
		result.setProperty(PROPERTY_PREFIX + "DecimalFormat", mDecimalFormat
				.toPattern());
		result.setProperty(PROPERTY_PREFIX + "DecimalSeparator", String
				.valueOf(mGlobalSettings.getDecimalSeparator()));
		result.setProperty(PROPERTY_PREFIX + "DefaultLocale", mGlobalSettings.getDefaultLocale()
				.toString());
		result.setProperty(PROPERTY_PREFIX + "ModelNameToken", String
				.valueOf(mModelNameToken));
		result.setProperty(PROPERTY_PREFIX + "ProtectedBlank", String
				.valueOf(mProtectedBlank));
		result.setProperty(PROPERTY_PREFIX + "Tabulator", String
				.valueOf(mTabulator));
		result.setProperty(PROPERTY_PREFIX + "ThousandsSeparator", String
				.valueOf(mGlobalSettings.getThousandsSeparator()));
		result.setProperty(PROPERTY_PREFIX + "SignPasswordChecked", String
				.valueOf(mGlobalSettings.isSignPasswordChecked()));
		return result;
	}

	public char getProtectedBlank() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mProtectedBlank;
	}

	public char getTabulator() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mTabulator;
	}

	public char getThousandsSeparator() throws MTextInstanceClosedException {
		checkInstanceClosed();
		return mGlobalSettings.getThousandsSeparator();
	}
	
	public boolean isSignPasswordChecked() throws MTextInstanceClosedException{
		checkInstanceClosed();
		return mGlobalSettings.isSignPasswordChecked();
	}
	
	/**
	 * java.sql Date, Time and Timestamp all extend java.util.Date, so they are tested before the
	 * java.util.Date branch, which would otherwise give every SQL value the plain date format.
	 * Byte to Long use the long overload of DecimalFormat, Float and Double use format(Object);
	 * other types use their own toString, and null gives "".
	 */
	public String toString(Object obj) {
		if (obj == null) {
			return "";
		}
		if (obj instanceof Date) {
			return getDateFormat().format(obj);
		}
		if (obj instanceof Time) {
			return getTimeFormat().format(obj);
		}
		if (obj instanceof Timestamp) {
			return mDateTimeFormat.format(obj);
		}
		if (obj instanceof java.util.Date) {
			return getDateFormat().format(obj);
		}
		if (obj instanceof Byte) {
			return mDecimalFormat.format(((Byte)obj).byteValue());
		}
		if (obj instanceof Short) {
			return mDecimalFormat.format(((Short)obj).shortValue());
		}
		if (obj instanceof Integer) {
			return mDecimalFormat.format(((Integer)obj).intValue());
		}
		if (obj instanceof Long) {
			return mDecimalFormat.format(((Long)obj).longValue());
		}
		if (obj instanceof Float) {
			return mDecimalFormat.format(obj);
		}
		if (obj instanceof Double) {
			return mDecimalFormat.format(obj);
		}
		return obj.toString();
	}

	/**
	 * Returns the live object, not a copy, and skips the closed check.
	 */
	public GlobalSettings getGlobalSettings() {
		return mGlobalSettings;
	}

	/**
	 * Also rebuilds mDateTimeFormat from the date and time formats of the new settings.
	 */
	public void setGlobalSettings(GlobalSettings globalSettings) {
		mGlobalSettings = globalSettings;
		// getDateTimeFormat and Timestamp formatting read the cache, so without this they would
		// keep the old patterns.
		rebuildDateTimeFormat();
	}
	
}
