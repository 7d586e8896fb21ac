/*
 * Turns a Language plus either a style constant with a DateValueType, or an explicit pattern, into
 * a GWT DateTimeFormat, then formats, parses or validates with it. Both routes start in
 * getDateTimeFormatInfo. It picks a format info from a static map that is filled once at class
 * load and keyed by language or by language and country, with a default entry as the last resort.
 * Style and pattern formats are built through DateTimeFormatEx, so a pattern letter 'X' becomes
 * 'Z' before GWT reads it. DateValueFormat reaches these methods through the
 * IDateTimeValueFormatter interface.
 */
package de.dorrevia.mtext.tonic.data.format;

import com.google.gwt.i18n.client.impl.cldr.DateTimeFormatInfoImpl_fr_BE;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.DateTimeFormatInfo;
import com.google.gwt.i18n.shared.DefaultDateTimeFormatInfo;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_ca;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_cs;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_de;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_de_AT;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_en;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_en_GB;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_en_US;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_es;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_es_ES;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_eu;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_fr;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_fr_CH;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_fr_FR;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_fr_LU;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_gl;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_hr;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_hu;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_it_CH;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_nl;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_nl_BE;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_pl;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_pt;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_ro;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_sk;
import com.google.gwt.i18n.shared.impl.cldr.DateTimeFormatInfoImpl_sl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides date/time functionality based on GWT. 
 */
public class DateTimeValueFormatterImpl implements IDateTimeValueFormatter {
	/**
	 * Date/time format infos by language ("de") or language and country ("de_AT").
	 */
	private static final Map<String, DateTimeFormatInfo> DATE_TIME_FORMAT_INFOS = new HashMap<String, DateTimeFormatInfo>();

	/**
	 * Key of the format info used when no language specific one is found.
	 */
	private static final String DEFAULT_VALUES_KEY = "default";
	
	static {
		// Keys are either the language code alone or the language, an underscore and the country,
		// matching the strings built in getDateTimeFormatInfo; a locale without a key here falls
		// back to its language alone or to the default entry.
		DATE_TIME_FORMAT_INFOS.put("en", new DateTimeFormatInfoImpl_en());
		DATE_TIME_FORMAT_INFOS.put("en_GB", new DateTimeFormatInfoImpl_en_GB());
		DATE_TIME_FORMAT_INFOS.put("en_US", new DateTimeFormatInfoImpl_en_US());
		DATE_TIME_FORMAT_INFOS.put("de", new DateTimeFormatInfoImpl_de());
		DATE_TIME_FORMAT_INFOS.put("cs", new DateTimeFormatInfoImpl_cs());
		DATE_TIME_FORMAT_INFOS.put("fr", new DateTimeFormatInfoImpl_fr());
		DATE_TIME_FORMAT_INFOS.put("fr_FR", new DateTimeFormatInfoImpl_fr_FR());
		DATE_TIME_FORMAT_INFOS.put("fr_CH", new DateTimeFormatInfoImpl_fr_CH());
		// Swiss Italian keeps the library class, while plain "it" below uses the subclass whose
		// medium date pattern is "dd-MMM-y"; since the combined key is tried first, that subclass
		// applies only when no it_CH match exists.
		DATE_TIME_FORMAT_INFOS.put("it_CH", new DateTimeFormatInfoImpl_it_CH());
		// Work around fix
		DATE_TIME_FORMAT_INFOS.put("it", new DateTimeFormatInfoImpl_it_fix());
		DATE_TIME_FORMAT_INFOS.put("nl", new DateTimeFormatInfoImpl_nl());
		// Work around fix
		DATE_TIME_FORMAT_INFOS.put("bg", new DateTimeFormatInfoImpl_bg_fix());
		// Danish uses the subclass with medium date pattern "dd.MM.y" and short date pattern
		// "dd.MM.yy", both with two-digit day and month separated by dots.
		DATE_TIME_FORMAT_INFOS.put("da", new DateTimeFormatInfoImpl_da_fix());
		DATE_TIME_FORMAT_INFOS.put("es_ES", new DateTimeFormatInfoImpl_es_ES());
		DATE_TIME_FORMAT_INFOS.put("es", new DateTimeFormatInfoImpl_es());
		DATE_TIME_FORMAT_INFOS.put("hr", new DateTimeFormatInfoImpl_hr());
		DATE_TIME_FORMAT_INFOS.put("hu", new DateTimeFormatInfoImpl_hu());
		DATE_TIME_FORMAT_INFOS.put("pl", new DateTimeFormatInfoImpl_pl());
		// Work around fix
		DATE_TIME_FORMAT_INFOS.put("pt_PT", new DateTimeFormatInfoImpl_pt_PT_fix());
		DATE_TIME_FORMAT_INFOS.put("pt", new DateTimeFormatInfoImpl_pt());
		DATE_TIME_FORMAT_INFOS.put("ro", new DateTimeFormatInfoImpl_ro());
		DATE_TIME_FORMAT_INFOS.put("sl", new DateTimeFormatInfoImpl_sl());
		DATE_TIME_FORMAT_INFOS.put("sk", new DateTimeFormatInfoImpl_sk());
		DATE_TIME_FORMAT_INFOS.put("fr_BE", new DateTimeFormatInfoImpl_fr_BE());
		DATE_TIME_FORMAT_INFOS.put("nl_BE", new DateTimeFormatInfoImpl_nl_BE());
		DATE_TIME_FORMAT_INFOS.put("fr_LU", new DateTimeFormatInfoImpl_fr_LU());
		DATE_TIME_FORMAT_INFOS.put("de_AT", new DateTimeFormatInfoImpl_de_AT());
		DATE_TIME_FORMAT_INFOS.put("ca", new DateTimeFormatInfoImpl_ca());
		DATE_TIME_FORMAT_INFOS.put("eu", new DateTimeFormatInfoImpl_eu());
		DATE_TIME_FORMAT_INFOS.put("gl", new DateTimeFormatInfoImpl_gl());

		// Reached by getDateTimeFormatInfo when the language is null or neither key matches; a
		// language code equal to "default" would also resolve to this entry.
		DATE_TIME_FORMAT_INFOS.put(DEFAULT_VALUES_KEY, new DefaultDateTimeFormatInfo());
	}
	
	/**
	 * {@link DateTimeFormat} that replaces the pattern letter 'X' with 'Z'.
	 */
	public static class DateTimeFormatEx extends DateTimeFormat {
		/**
		 * Every 'X' in the pattern string becomes 'Z' before the superclass reads it, so "HH:mmX"
		 * is handled as "HH:mmZ"; a null pattern is handed on unchanged to the superclass.
		 */
		protected DateTimeFormatEx(String pattern, DateTimeFormatInfo dtfi) {
			super(pattern != null ? pattern.replace('X', 'Z') : pattern, dtfi);
		}
		
		/**
		 * Each call builds a new instance; nothing is cached.
		 */
		public static DateTimeFormat getFormatEx(String pattern, DateTimeFormatInfo dtfi) {
			return new DateTimeFormatEx(pattern, dtfi);
		}
	}
	
	/**
	 * Looks up the info once, then picks a pattern by style and type: DATE and TIME take the
	 * matching single pattern, while any other type, BOTH or null, takes the combined date-time
	 * pattern.
	 */
	public DateTimeFormat getDateTimeFormat(Language lang, DateValueFormat.DateValueType type, int style) {
		DateTimeFormatInfo info = getDateTimeFormatInfo(lang);
		switch (style) {
		case DateValueFormat.FULL :
			if (DateValueFormat.DateValueType.DATE.equals(type)) {
				return DateTimeFormatEx.getFormatEx(info.dateFormatFull(), info);
			}
			else if (DateValueFormat.DateValueType.TIME.equals(type)) {
				return DateTimeFormatEx.getFormatEx(info.timeFormatFull(), info);
			}
			else {
				// dateTimeFull receives the time pattern first and the date pattern second and
				// returns the joined pattern; the LONG, MEDIUM and SHORT branches keep the same
				// argument order.
				return DateTimeFormatEx.getFormatEx(info.dateTimeFull(info.timeFormatFull(), info.dateFormatFull()), info);				
			}
		case DateValueFormat.LONG :
			if (DateValueFormat.DateValueType.DATE.equals(type)) {
				return DateTimeFormatEx.getFormatEx(info.dateFormatLong(), info);	
			}
			else if (DateValueFormat.DateValueType.TIME.equals(type)) {
				return DateTimeFormatEx.getFormatEx(info.timeFormatLong(), info);
			}
			else {
				return DateTimeFormatEx.getFormatEx(info.dateTimeLong(info.timeFormatLong(), info.dateFormatLong()), info);				
			}
		case DateValueFormat.MEDIUM :
			if (DateValueFormat.DateValueType.DATE.equals(type)) {
				return DateTimeFormatEx.getFormatEx(info.dateFormatMedium(), info);
			}
			else if (DateValueFormat.DateValueType.TIME.equals(type)) {
				return DateTimeFormatEx.getFormatEx(info.timeFormatMedium(), info);
			}
			else {
				return DateTimeFormatEx.getFormatEx(info.dateTimeMedium(info.timeFormatMedium(), info.dateFormatMedium()), info);				
			}
		case DateValueFormat.SHORT :
			if (DateValueFormat.DateValueType.DATE.equals(type)) {
				return DateTimeFormatEx.getFormatEx(info.dateFormatShort(), info);
			}
			else if (DateValueFormat.DateValueType.TIME.equals(type)) {
				return DateTimeFormatEx.getFormatEx(info.timeFormatShort(), info);
			}
			else {
				return DateTimeFormatEx.getFormatEx(info.dateTimeShort(info.timeFormatShort(), info.dateFormatShort()), info);				
			}
		// A style outside 0 to 3 ignores the looked-up info and skips the X-to-Z replacement,
		// using GWT's predefined medium formats, so lang has no effect here; for example, style 7
		// with type TIME yields TIME_MEDIUM.
		default :
			if (DateValueFormat.DateValueType.DATE.equals(type)) {
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM);
			}
			else if (DateValueFormat.DateValueType.TIME.equals(type)) {
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.TIME_MEDIUM);
			}
			else {
				return DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM);
			}
		}
	}
	
	/**
	 * Creates a specialized {@link DateTimeFormat} for the given language and date pattern.
	 * 
	 * @param language
	 * @param pattern
	 * @return a specialized {@link DateTimeFormat}
	 */
	public DateTimeFormat getDateTimeFormat(Language language, String pattern) {
		// Unlike the style-based overload, this never uses the info's own patterns; the info only
		// supplies locale data, such as month and day names, for the given pattern.
		DateTimeFormatInfo info = getDateTimeFormatInfo(language);
		return new DateTimeFormatEx(pattern, info);
	}
	
	/**
	 * Looks up the format info for language and country, then for the language alone,
	 * falling back to the default one.
	 */
	DateTimeFormatInfo getDateTimeFormatInfo(Language lang) {
		if (lang != null) {
			String language = lang.getLanguage();
			String country = lang.getCountry();
			// The combined key is tried only when a country is set; de with AT finds "de_AT",
			// while de with CH misses and falls through to "de".
			if (Utils.isEmpty(country) == false) {
				DateTimeFormatInfo info = DATE_TIME_FORMAT_INFOS.get(language + "_" + country);
				if (info != null) {
					return info;
				}
			}
			// Also reached when the country is empty or its combined key is missing; for "sv"
			// nothing matches and the default below is returned.
			DateTimeFormatInfo info = DATE_TIME_FORMAT_INFOS.get(language);
			if (info != null) {
				return info;
			}
		}
		// A null lang ends here directly, so the result is non-null as long as the default entry
		// stays in the map.
		return DATE_TIME_FORMAT_INFOS.get(DEFAULT_VALUES_KEY);
	}

	/** 
	 *  The singleton instance of this class.
	 */
	private static DateTimeValueFormatterImpl INSTANCE;
	
	/**
	 * @return the singleton instance of this class.
	 */
	public static DateTimeValueFormatterImpl getInstance() {
		// The instance is created on the first call and kept, so later calls return the same
		// object; the class has no per-instance fields, so every instance behaves alike.
		if (INSTANCE == null) {
			INSTANCE = new DateTimeValueFormatterImpl();
		}
		return INSTANCE;
	}

	@Override
	public String getDefaultPattern(Language lang, DateValueFormat.DateValueType type, int style) {
		DateTimeFormat format = getDateTimeFormat(lang, type, style);
		// For styles 0 to 3 the returned pattern already has every 'X' replaced by 'Z';
		// DateValueFormat uses this result to prefill the pattern in createOutputDefault and
		// createInputDefault.
		return format.getPattern();
	}

	@Override
	public Date parse(String value, Language language, String pattern) {
		DateTimeFormat format = getDateTimeFormat(language, pattern);
		// parseStrict throws IllegalArgumentException when the text does not match the pattern;
		// DateValueFormat.parse catches it and returns an ErrorParseResult.
		return format.parseStrict(value);
	}

	@Override
	public boolean isValidPattern(Language language, String pattern) {
		if (Utils.isEmpty(pattern) == true) {
			// An empty pattern is accepted
			return true;
		}
		// An IllegalArgumentException turns into false, whether it comes from building the format
		// or from the strict parse below; other exception types propagate to the caller.
		try {
			DateTimeFormat format = getDateTimeFormat(language, pattern);
			// Formatting the current date and parsing the result again
			// checks that the pattern can be used in both directions
			Date current = new Date();
			if (format == null) {
				return false;
			}
			String formatted = format.format(current);
			// The parsed Date is discarded; only whether parsing its own output throws decides
			// validity.
			format.parseStrict(formatted);			
			return true; 
		}
		catch (IllegalArgumentException e) {
			return false;		
		}
	}
	
	@Override
	public String format(Date date, Language lang, DateValueFormat.DateValueType type, int style) {
		DateTimeFormat formatter = getDateTimeFormat(lang, type, style);
		return formatter.format(date);
	}

	@Override
	public String format(Date date, Language language, String pattern) {
		// Always builds a new DateTimeFormatEx, so the pattern is read again on every call.
		DateTimeFormat formatter = getDateTimeFormat(language, pattern);
		return formatter.format(date);

	}

	@Override
	public Date parse(String value, Language lang, DateValueFormat.DateValueType type, int style) {
		DateTimeFormat format = getDateTimeFormat(lang, type, style);
		// Same strict parse as the pattern overload, but the pattern comes from style and type;
		// with BOTH and MEDIUM the input must match the combined medium date-time pattern of the
		// language.
		return format.parseStrict(value);
	}
}
