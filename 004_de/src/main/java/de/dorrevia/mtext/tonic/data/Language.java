/*
 * Represents a locale as language, country and variant strings, and hands out shared constants for
 * common combinations. The factory methods fromString, newLanguage, fromLanguageCountry and
 * fromLanguage call down that chain in order. Each returns a constant when its arguments match one
 * and a new instance otherwise, so callers must compare with equals rather than ==. toString joins
 * the parts with underscores, and getParent strips the last part by calling back into the
 * factories. A separate table maps three-letter legacy codes to instances, and the reverse
 * direction is keyed on the toString form.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.io.Serializable;

public class Language implements Serializable, SourceTrackPrimitiveValue {
	private static final long serialVersionUID = 111111L;
	
	private String mLanguage;
	private String mCountry;
	private String mVariant;

	public static final Language NONE = new Language("", "");
	public static final Language GERMANY = new Language("de", "DE");
	public static final Language GERMAN = new Language("de");
	public static final Language ENGLISH = new Language("en");
	public static final Language UK = new Language("en", "GB");
	public static final Language US = new Language("en", "US");
	public static final Language CZECH = new Language("cs");
	public static final Language CZECHIA = new Language("cs", "CZ");
	public static final Language POLISH = new Language("pl");
	public static final Language POLAND = new Language("pl", "PL");
	public static final Language ITALIAN = new Language("it");
	public static final Language ITALY = new Language("it", "IT");
	public static final Language FRENCH = new Language("fr");
	public static final Language FRANCE = new Language("fr", "FR");
	public static final Language SWITZERLAND_FRENCH = new Language("fr", "CH");
	public static final Language SWITZERLAND_ITALIAN = new Language("it", "CH");
	public static final Language SWITZERLAND_GERMAN = new Language("de", "CH");

	/**
	 * @deprecated do not use
	 */
	@Deprecated
	public static final Language DEFAULT = GERMANY;

	/**
	 * Splits at the first and second underscore only. "de_CH" goes to
	 * fromLanguageCountry("de","CH"), "no_NO_NY" goes to newLanguage("no","NO","NY"), and in
	 * "a_b_c_d" the variant keeps its underscore as "c_d". A null name throws from indexOf. An
	 * empty name reaches fromLanguage and yields a new empty instance equal to NONE.
	 */
	public static Language fromString(String localeName) {
		int underscore = localeName.indexOf('_');
		if (underscore < 0) {
			// pure language
			return fromLanguage(localeName);
		} else {
			int secondUnderscore = localeName.indexOf('_', underscore + 1);
			if (secondUnderscore < 0) {
				return fromLanguageCountry(localeName.substring(0, underscore),
						localeName.substring(underscore + 1));
			} else {
				return newLanguage(localeName.substring(0, underscore),
						localeName.substring(underscore + 1, secondUnderscore),
						localeName.substring(secondUnderscore + 1));
			}
		}
	}

	/**
	 * An empty or null variant drops to fromLanguageCountry so the shared constants can still be
	 * returned; only a real variant forces a new instance.
	 */
	public static Language newLanguage(String language, String country, String variant) {
		return variant == null  || variant.length() == 0
				? fromLanguageCountry(language, country)
				: new Language(language, country, variant);
	}
	
	/**
	 * Matching against the constants is case-sensitive on both parts, so ("de","ch") misses
	 * SWITZERLAND_GERMAN and falls through to a new instance. The constructor uppercases its
	 * country, so it then equals the constant without being the same object.
	 */
	public static Language fromLanguageCountry(String language, String country) {
		// An empty language with an empty country gives NONE. An empty language with a country set
		// skips the switch and builds a country-only instance below.
		if (language == null || language.length() <= 0) {
			if (country == null || country.length() == 0)
				return NONE;
		} else {
			switch (language) {
			case "de":
				if ("DE".equals(country))
					return GERMANY;
				else if ("CH".equals(country))
					return SWITZERLAND_GERMAN;
				else if (country == null || country.length() == 0)
					return GERMAN;
				// A known language with an unlisted country, e.g. ("de","AT"), leaves the switch
				// here and gets a new instance below.
				break;
			case "en":
				if ("GB".equals(country))
					return UK;
				else if ("US".equals(country))
					return US;
				else if (country == null || country.length() == 0)
					return ENGLISH;
				break;
			case "cs":
				if ("CZ".equals(country))
					return CZECHIA;
				else if (country == null || country.length() == 0)
					return CZECH;
				break;
			case "pl":
				if ("PL".equals(country))
					return POLAND;
				else if (country == null || country.length() == 0)
					return POLISH;
				break;
			case "it":
				if ("IT".equals(country))
					return ITALY;
				else if ("CH".equals(country))
					return SWITZERLAND_ITALIAN;
				else if (country == null || country.length() == 0)
					return ITALIAN;
				break;
			case "fr":
				if ("FR".equals(country))
					return FRANCE;
				else if ("CH".equals(country))
					return SWITZERLAND_FRENCH;
				else if (country == null || country.length() == 0)
					return FRENCH;
				break;
			}
		}
		// Reached for unknown languages, for unmatched countries and for the country-only case.
		return new Language(language, country);
	}

	/**
	 * A null language skips the switch and becomes a new instance with an empty language, equal to
	 * NONE but not the same object.
	 */
	public static Language fromLanguage(String language) {
		if (language != null) {
			switch (language) {
			case "de":
				return GERMAN;
			case "en":
				return ENGLISH;
			case "cs":
				return CZECH;
			case "pl":
				return POLISH;
			case "it":
				return ITALIAN;
			case "fr":
				return FRENCH;
			}
		}
		return new Language(language);
	}

	private Language(String aLanguage) {
		this(aLanguage, "", "");
	}

	private Language(String aLanguage, String aCountry) {
		this(aLanguage, aCountry, "");
	}

	/**
	 * The fields are stored as empty strings instead of null. Only the country is uppercased, so
	 * equality ignores the case of the country but not of the language or variant.
	 */
	private Language(String aLanguage, String aCountry, String aVariant) {
		mLanguage = aLanguage == null ? "" : aLanguage;
		mCountry = aCountry == null ? "" : aCountry.toUpperCase();
		mVariant = aVariant == null ? "" : aVariant;
	}

	/**
	 * Creates an empty instance equal to NONE but distinct from it.
	 */
	public Language() {
		this("", "", "");
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getVariant() {
		return mVariant;
	}

	@Override
	public final String toString() {
		return toString(true, true);
	}

	/**
	 * useRegion and useVariant choose which optional parts to emit; the language is always
	 * emitted, even when empty. For (de, CH, X) the result is "de_CH_X", and with useVariant false
	 * it is "de_CH". With useRegion false it is still "de_CH_X", because the country slot is
	 * written whenever a variant follows a language.
	 */
	public String toString(boolean useRegion, boolean useVariant) {
		boolean hasLanguage = mLanguage.length() != 0;
		boolean hasRegion = useRegion && mCountry.length() != 0;
		boolean hasVariant = useVariant && mVariant.length() != 0;
		StringBuilder result = new StringBuilder(mLanguage);
		// The country slot is written even when empty, so the variant stays in third position:
		// (de, "", X) gives "de__X", and a country-only instance gives "_CH".
		if (hasRegion || (hasLanguage && hasVariant))
			result.append('_').append(mCountry); // must be able to define region
		// A variant with neither a language nor a region is dropped, so ("", "", X) gives "".
		if (hasVariant && (hasLanguage || hasRegion))
			result.append('_').append(mVariant); // must be able to define language
		return result.toString();
	}
	
	/**
	 * Get the "parent" locale, if the locale has no country or variant,
	 * return null
	 * @return the locale of the parent
	 */
	public Language getParent() {
		// Strips one level: de_CH_X gives SWITZERLAND_GERMAN, de_CH gives GERMAN, and de gives
		// null. Calling it repeatedly until null therefore walks from the most to the least
		// specific locale.
		if (hasVariant())
			return fromLanguageCountry(mLanguage, mCountry);
		else if (hasCountry())
			return fromLanguage(mLanguage);
		else
			return null;
	}
	
	/**
	 * Check if the language has a variant
	 * @return true: the language has a variant, false: else
	 */
	public boolean hasVariant() {
		return mVariant.length() > 0;
	}
	
	/**
	 * Check if the language has a country
	 * @return true: the language has a country, false: else
	 */
	public boolean hasCountry() {
		return mCountry.length() > 0;
	}
	
	/**
	 * Combines the same three fields that equals compares, so equal instances hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mCountry == null) ? 0 : mCountry.hashCode());
		result = prime * result + ((mLanguage == null) ? 0 : mLanguage.hashCode());
		result = prime * result + ((mVariant == null) ? 0 : mVariant.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means an instance of a subclass never equals a plain Language.
		if (getClass() != obj.getClass())
			return false;
		Language other = (Language) obj;
		if (mCountry == null && other.mCountry != null)
			return false;
		else if (!mCountry.equals(other.mCountry))
			return false;
		if (mLanguage == null && other.mLanguage != null)
			return false;
		else if (!mLanguage.equals(other.mLanguage))
			return false;
		if (mVariant == null && other.mVariant != null)
			return false;
		else if (!mVariant.equals(other.mVariant))
			return false;
		return true;
	}

	/**
	 * Maps a three-letter legacy language code to a language, or null if the code is unknown.
	 */
	public static Language fromLegacyLanguageCode(String aLanguageCode) {
		// Codes match case-sensitively. ENG, GER and a few others return the shared constants,
		// while FSW builds a new instance that equals SWITZERLAND_FRENCH but is not that object.
		// NNO is the only code here that yields a variant.
		if (aLanguageCode == null)
			return null;
		switch (aLanguageCode) {
		case "SCC":
			return new Language("sr", "CS");
		case "SCR":
			return new Language("hr", "HR");
		case "SVK":
			return new Language("sk", "SK");
		case "ALB":
			return new Language("sq", "AL");
		case "DAN":
			return new Language("da", "DK");
		case "ENG":
			return Language.UK;
		case "USA":
			return Language.US;
		case "SPA":
			return new Language("es", "ES");
		case "FRA":
			return Language.FRANCE;
		case "FBE":
			return new Language("fr", "BE");
		case "FSW":
			return new Language("fr", "CH");
		case "FLX":
			return new Language("fr", "LU");
		case "GER":
			return Language.GERMANY;
		case "GAT":
			return new Language("de", "AT");
		case "SWI":
			return Language.SWITZERLAND_GERMAN;
		case "GLX":
			return new Language("de", "LU");
		case "ITA":
			return Language.ITALY;
		case "ISW":
			return new Language("it", "CH");
		case "GRC":
			return new Language("el", "GR");
		case "LAT":
			return new Language("la");
		case "ROH":
			return new Language("rm");
		case "NOR":
			return new Language("no", "NO");
		case "BAQ":
			return new Language("eu", "ES");
		case "BEL":
			return new Language("be", "BY");
		case "BOS":
			return new Language("bs", "BA");
		case "BUL":
			return new Language("bg", "BG");
		case "BRA":
			return new Language("pt", "BR");
		case "CAT":
			return new Language("ca", "ES");
		case "CZE":
			return CZECHIA;
		case "DBE":
			return new Language("nl", "BE");
		case "DUT":
			return new Language("nl", "NL");
		case "EST":
			return new Language("et", "EE");
		case "FAO":
			return new Language("fo", "FO");
		case "FIN":
			return new Language("fi", "FI");
		case "GLG":
			return new Language("gl", "ES");
		case "GLE":
			return new Language("ga", "IE");
		case "HUN":
			return new Language("hu", "HU");
		case "ICE":
			return new Language("is", "IS");
		case "KAL":
			return new Language("kl", "GL");
		case "LIT":
			return new Language("lt", "LT");
		case "LTZ":
			return new Language("lb", "LU");
		case "LAV":
			return new Language("lv", "LV");
		case "MAC":
			return new Language("mk", "MK");
		case "MLT":
			return new Language("mt", "MT");
		case "NNO":
			return new Language("no", "NO", "NY");
		case "POL":
			return POLAND;
		case "POR":
			return new Language("pt", "PT");
		case "RUM":
			return new Language("ro", "RO");
		case "MOL":
			return new Language("ro", "MD");
		case "RUS":
			return new Language("ru", "RU");
		case "SLV":
			return new Language("sl", "SI");
		case "SWE":
			return new Language("sv", "SE");
		case "TUR":
			return new Language("tr", "TR");
		case "UKR":
			return new Language("uk", "UA");
		}
		return null;
	}

	/**
	 * Maps a language to its three-letter legacy language code, or null if there is none.
	 */
	public static String toLegacyLanguageCode(Language aLanguage) {
		if (aLanguage == null)
			return null;
		// Keys on the full toString form. A language without a country, such as GERMAN ("de"),
		// finds no entry and returns null, while "la" and "rm" are keyed by language alone. For
		// example, the NNO instance prints as "no_NO_NY" and maps back to "NNO".
		switch (aLanguage.toString(true, true)) {
		case "cs_CZ":
			return "CZE";
		case "da_DK":
			return "DAN";
		case "en_GB":
			return "ENG";
		case "en_US":
			return "USA";
		case "es_ES":
			return "SPA";
		case "fr_FR":
			return "FRA";
		case "fr_BE":
			return "FBE";
		case "fr_LU":
			return "FLX";
		case "fr_CH":
			return "FSW";
		case "de_AT":
			return "GAT";
		case "de_CH":
			return "SWI";
		case "de_DE":
			return "GER";
		case "de_LU":
			return "GLX";
		case "it_IT":
			return "ITA";
		case "it_CH":
			return "ISW";
		case "el_GR":
			return "GRC";
		case "la":
			return "LAT";
		case "rm":
			return "ROH";
		case "no_NO":
			return "NOR";
		case "sk_SK":
			return "SVK";
		case "eu_ES":
			return "BAQ";
		case "be_BY":
			return "BEL";
		case "bs_BA":
			return "BOS";
		case "bg_BG":
			return "BUL";
		case "pt_BR":
			return "BRA";
		case "ca_ES":
			return "CAT";
		case "nl_BE":
			return "DBE";
		case "nl_NL":
			return "DUT";
		case "et_EE":
			return "EST";
		case "fo_FO":
			return "FAO";
		case "fi_FI":
			return "FIN";
		case "gl_ES":
			return "GLG";
		case "ga_IE":
			return "GLE";
		case "hu_HU":
			return "HUN";
		case "is_IS":
			return "ICE";
		case "sq_AL":
			return "ALB";
		case "hr_HR":
			return "SCR";
		case "sr_CS":
			return "SCC";
		case "kl_GL":
			return "KAL";
		case "lt_LT":
			return "LIT";
		case "lv_LV":
			return "LAV";
		case "mk_MK":
			return "MAC";
		case "mt_MT":
			return "MLT";
		case "no_NO_NY":
			return "NNO";
		case "pl_PL":
			return "POL";
		case "pt_PT":
			return "POR";
		case "ro_RO":
			return "RUM";
		case "ro_MD":
			return "MOL";
		case "ru_RU":
			return "RUS";
		case "sl_SI":
			return "SLV";
		case "sv_SE":
			return "SWE";
		case "tr_TR":
			return "TUR";
		case "uk_UA":
			return "UKR";
		case "lb_LU":
			return "LTZ";
		}
		return null;
	}
}
