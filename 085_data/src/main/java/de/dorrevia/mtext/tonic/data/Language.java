/*
 * Represents a language, country and variant triple in which no part is left null and the country
 * is upper-cased. The factory methods parse underscore-separated strings and return shared
 * constants for common pairs, creating new instances otherwise. Equality is by value, so equal
 * languages can be different objects and must be compared with equals. getParent removes the
 * variant first and then the country. The legacy methods translate between three-letter codes and
 * these values through the printed form.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.io.Serializable;

/**
 * Designates a language code.
 */
public class Language implements Serializable, SourceTrackPrimitiveValue {

    private static final long serialVersionUID = 111111L;

    /**
     * The constructors replace null with "", which toString, hasCountry and hasVariant rely on
     * when they call length.
     */
    private String mLanguage;
    private String mCountry;
    private String mVariant;

    /*------------------------------------------------------------------------
     * factory methods 
     *-----------------------------------------------------------------------*/

    public static Language fromString(String s) {
        // Only the first two underscores split the string. "de" goes to fromLanguage, "de_CH" to
        // fromLanguageCountry("de", "CH"), and "no_NO_NY" to newLanguage("no", "NO", "NY").
        // Anything after the second underscore, further underscores included, becomes the variant.
        // A null string throws NullPointerException at indexOf.
        int p = s.indexOf('_');
        if (p < 0) {
            return fromLanguage(s);
        }
        int p2 = s.indexOf('_', p + 1);
        if (p2 < 0) {
            return fromLanguageCountry(s.substring(0, p), s.substring(p + 1));
        }
        return newLanguage(s.substring(0, p), s.substring(p + 1, p2), s.substring(p2 + 1));
    }

    public static Language newLanguage(String language, String country, String variant) {
        // A null or empty variant routes to fromLanguageCountry, so common pairs come back as
        // shared constants.
        if (variant == null || variant.length() == 0) {
            return fromLanguageCountry(language, country);
        }
        return new Language(language, country, variant);
    }

    public static Language fromLanguageCountry(String language, String country) {
        // Codes are compared case-sensitively. ("de", "de") matches neither "DE" nor "CH" and is
        // not empty, so it breaks out to a new instance whose country is upper-cased to "DE". That
        // instance equals GERMANY but is not the same object.
        if (language != null && language.length() > 0) {
            switch (language) {
                case "de":
                    if ("DE".equals(country)) {
                        return GERMANY;
                    }
                    if ("CH".equals(country)) {
                        return SWITZERLAND_GERMAN;
                    }
                    if (country == null || country.length() == 0) {
                        return GERMAN;
                    }
                    // A known language with any other country, such as de_AT, also falls through
                    // to a new instance.
                    break;
                case "it":
                    if ("IT".equals(country)) {
                        return ITALY;
                    }
                    if ("CH".equals(country)) {
                        return SWITZERLAND_ITALIAN;
                    }
                    if (country == null || country.length() == 0) {
                        return ITALIAN;
                    }
                    break;
                case "en":
                    if ("GB".equals(country)) {
                        return UK;
                    }
                    if ("US".equals(country)) {
                        return US;
                    }
                    if (country == null || country.length() == 0) {
                        return ENGLISH;
                    }
                    break;
                case "fr":
                    if ("FR".equals(country)) {
                        return FRANCE;
                    }
                    if ("CH".equals(country)) {
                        return SWITZERLAND_FRENCH;
                    }
                    if (country == null || country.length() == 0) {
                        return FRENCH;
                    }
                    break;
                case "cs":
                    if ("CZ".equals(country)) {
                        return CZECHIA;
                    }
                    if (country == null || country.length() == 0) {
                        return CZECH;
                    }
                    break;
                case "pl":
                    if ("PL".equals(country)) {
                        return POLAND;
                    }
                    if (country == null || country.length() == 0) {
                        return POLISH;
                    }
                    break;
                default:
                    break;
            }
        } else if (country == null || country.length() == 0) {
            return NONE;
        }
        return new Language(language, country);
    }

    /**
     * creates a {@link Language} from language, country and variant
     */
    private Language(String language, String country, String variant) {
        mLanguage = language == null ? "" : language;
        // toUpperCase without a locale argument uses the default locale's rules, while language
        // and variant are kept exactly as given.
        mCountry = country == null ? "" : country.toUpperCase();
        mVariant = variant == null ? "" : variant;
    }

    private Language(String language, String country) {
        this(language, country, "");
    }

    public static Language fromLanguage(String language) {
        // A null language skips the switch and becomes a new instance with language "", which
        // equals NONE.
        if (language != null) {
            switch (language) {
                case "en":
                    return ENGLISH;
                case "de":
                    return GERMAN;
                case "fr":
                    return FRENCH;
                case "it":
                    return ITALIAN;
                case "cs":
                    return CZECH;
                case "pl":
                    return POLISH;
                default:
                    break;
            }
        }

        return new Language(language);
    }

    private Language(String language) {
        this(language, "", "");
    }

    /**
     * creates undefined language object
     */
    public Language() {
        // Equals NONE but is a separate object.
        this("", "", "");
    }

    /*------------------------------------------------------------------------
     * instance methods 
     *-----------------------------------------------------------------------*/

    public String getLanguage() {
        return mLanguage;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getVariant() {
        return mVariant;
    }

    /**
     * @return language, country and variant joined by underscores
     */
    @Override
    public final String toString() {
        return toString(true, true);
    }

    /**
     * The flags can hide parts: toString(false, false) on de_DE_X gives "de".
     */
    public String toString(boolean includeCountry, boolean includeVariant) {
        boolean hasLanguage = mLanguage.length() != 0;
        boolean hasCountry = includeCountry && mCountry.length() != 0;
        boolean hasVariant = includeVariant && mVariant.length() != 0;

        StringBuilder result = new StringBuilder(mLanguage);

        // The country slot is written when there is a country, or left empty when a variant has to
        // follow a language: ("no", "", "NY") prints as "no__NY", and fromString parses that back
        // into the same three parts.
        if (hasCountry || (hasLanguage && hasVariant)) {
            result.append('_').append(hasCountry ? mCountry : "");
        }

        // A variant with neither language nor country is dropped, so ("", "", "X") prints as the
        // empty string.
        if (hasVariant && (hasLanguage || hasCountry)) {
            result.append('_').append(mVariant);
        }

        return result.toString();
    }

    /**
     * @return the parent of the language, e.g. for de_DE_X it will return de_DE, for de_DE it will be de, for de it will be null
     */
    public Language getParent() {
        // de_CH_X gives SWITZERLAND_GERMAN, then GERMAN, then null. A country without a language
        // gives a parent equal to NONE, whose own parent is null.
        if (hasVariant()) {
            return fromLanguageCountry(mLanguage, mCountry);
        }

        if (hasCountry()) {
            return fromLanguage(mLanguage);
        }

        return null;
    }

    public boolean hasVariant() {
        return mVariant.length() > 0;
    }

    public boolean hasCountry() {
        return mCountry.length() > 0;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Uses the same three fields as equals, so equal languages hash alike.
        result = PRIME * result + ((mCountry == null) ? 0 : mCountry.hashCode());
        result = PRIME * result + ((mLanguage == null) ? 0 : mLanguage.hashCode());
        result = PRIME * result + ((mVariant == null) ? 0 : mVariant.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, so an instance of a subclass never equals a plain Language.
        if (getClass() != obj.getClass())
            return false;
        final Language other = (Language) obj;
        if (mCountry == null) {
            if (other.mCountry != null)
                return false;
        } else if (!mCountry.equals(other.mCountry))
            return false;
        if (mLanguage == null) {
            if (other.mLanguage != null)
                return false;
        } else if (!mLanguage.equals(other.mLanguage))
            return false;
        if (mVariant == null) {
            if (other.mVariant != null)
                return false;
        } else if (!mVariant.equals(other.mVariant))
            return false;
        return true;
    }

    /*------------------------------------------------------------------------
     * static methods 
     *-----------------------------------------------------------------------*/

    /**
     * @return converts an old less specific language code to a Language
     */
    public static Language fromLegacyLanguageCode(String lc) {
        // Codes are matched case-sensitively, and null or unknown codes give null. Some codes
        // return shared constants; the others create a new instance on each call.
        // toLegacyLanguageCode maps back through the printed form, for example "SWI" to
        // SWITZERLAND_GERMAN to "de_CH" to "SWI", so a new code needs an entry in both switches to
        // convert both ways.
        if (lc == null) {
            return null;
        }

        switch (lc) {
            case "GER":
                return GERMANY;
            case "ENG":
                return UK;
            case "ITA":
                return ITALY;
            case "FRA":
                return FRANCE;
            case "USA":
                return US;
            case "CZE":
                return CZECHIA;
            case "NOR":
                return new Language("no", "NO");
            case "SWE":
                return new Language("sv", "SE");
            case "DAN":
                return new Language("da", "DK");
            case "POR":
                return new Language("pt", "PT");
            case "SPA":
                return new Language("es", "ES");
            case "DUT":
                return new Language("nl", "NL");
            case "SVK":
                return new Language("sk", "SK");
            case "HUN":
                return new Language("hu", "HU");
            case "ALB":
                return new Language("sq", "AL");
            case "BAQ":
                return new Language("eu", "ES");
            case "BEL":
                return new Language("be", "BY");
            case "BOS":
                return new Language("bs", "BA");
            case "BUL":
                return new Language("bg", "BG");
            case "CAT":
                return new Language("ca", "ES");
            case "EST":
                return new Language("et", "EE");
            case "FAO":
                return new Language("fo", "FO");
            case "FIN":
                return new Language("fi", "FI");
            case "GLE":
                return new Language("ga", "IE");
            case "GLG":
                return new Language("gl", "ES");
            case "GRC":
                return new Language("el", "GR");
            case "ICE":
                return new Language("is", "IS");
            case "KAL":
                return new Language("kl", "GL");
            case "LAT":
                // One of the two codes, with ROH, that give a language with no country; the
                // reverse switch matches them as "la" and "rm".
                return new Language("la");
            case "LAV":
                return new Language("lv", "LV");
            case "LIT":
                return new Language("lt", "LT");
            case "LTZ":
                return new Language("lb", "LU");
            case "MAC":
                return new Language("mk", "MK");
            case "MLT":
                return new Language("mt", "MT");
            case "MOL":
                return new Language("ro", "MD");
            case "POL":
                return POLAND;
            case "ROH":
                return new Language("rm");
            case "RUM":
                return new Language("ro", "RO");
            case "RUS":
                return new Language("ru", "RU");
            case "SCC":
                return new Language("sr", "CS");
            case "SCR":
                return new Language("hr", "HR");
            case "SLV":
                return new Language("sl", "SI");
            case "SWI":
                return SWITZERLAND_GERMAN;
            case "TUR":
                return new Language("tr", "TR");
            case "UKR":
                return new Language("uk", "UA");
            case "BRA":
                return new Language("pt", "BR");
            case "NNO":
                // The only legacy code here that produces a variant; the reverse switch matches it
                // as "no_NO_NY".
                return new Language("no", "NO", "NY");
            case "FSW":
                return new Language("fr", "CH");
            case "ISW":
                return new Language("it", "CH");
            case "FBE":
                return new Language("fr", "BE");
            case "DBE":
                return new Language("nl", "BE");
            case "FLX":
                return new Language("fr", "LU");
            case "GLX":
                return new Language("de", "LU");
            case "GAT":
                return new Language("de", "AT");
            default:
                return null;
        }
    }

    /**
     * @return converts a Language to the old less specific language codes
     */
    public static String toLegacyLanguageCode(Language l) {
        if (l == null) {
            return null;
        }

        // Matches on the full printed form, in which the country is already upper-case. A value
        // with an extra variant, or a language-only value such as "de", gets null.
        switch (l.toString(true, true)) {
            case "de_DE":
                return "GER";
            case "en_GB":
                return "ENG";
            case "fr_FR":
                return "FRA";
            case "it_IT":
                return "ITA";
            case "en_US":
                return "USA";
            case "cs_CZ":
                return "CZE";
            case "no_NO":
                return "NOR";
            case "sv_SE":
                return "SWE";
            case "da_DK":
                return "DAN";
            case "pt_PT":
                return "POR";
            case "es_ES":
                return "SPA";
            case "nl_NL":
                return "DUT";
            case "sk_SK":
                return "SVK";
            case "hu_HU":
                return "HUN";
            case "sq_AL":
                return "ALB";
            case "eu_ES":
                return "BAQ";
            case "be_BY":
                return "BEL";
            case "bs_BA":
                return "BOS";
            case "bg_BG":
                return "BUL";
            case "ca_ES":
                return "CAT";
            case "et_EE":
                return "EST";
            case "fo_FO":
                return "FAO";
            case "fi_FI":
                return "FIN";
            case "ga_IE":
                return "GLE";
            case "gl_ES":
                return "GLG";
            case "el_GR":
                return "GRC";
            case "is_IS":
                return "ICE";
            case "kl_GL":
                return "KAL";
            case "la":
                return "LAT";
            case "lv_LV":
                return "LAV";
            case "lt_LT":
                return "LIT";
            case "lb_LU":
                return "LTZ";
            case "mk_MK":
                return "MAC";
            case "mt_MT":
                return "MLT";
            case "ro_MD":
                return "MOL";
            case "pl_PL":
                return "POL";
            case "rm":
                return "ROH";
            case "ro_RO":
                return "RUM";
            case "ru_RU":
                return "RUS";
            case "sr_CS":
                return "SCC";
            case "hr_HR":
                return "SCR";
            case "sl_SI":
                return "SLV";
            case "de_CH":
                return "SWI";
            case "tr_TR":
                return "TUR";
            case "uk_UA":
                return "UKR";
            case "pt_BR":
                return "BRA";
            case "no_NO_NY":
                return "NNO";
            case "fr_CH":
                return "FSW";
            case "it_CH":
                return "ISW";
            case "fr_BE":
                return "FBE";
            case "nl_BE":
                return "DBE";
            case "fr_LU":
                return "FLX";
            case "de_LU":
                return "GLX";
            case "de_AT":
                return "GAT";
            default:
                return null;
        }
    }

    /*------------------------------------------------------------------------
     * constants 
     *-----------------------------------------------------------------------*/

    public final static Language NONE = new Language("", "");

    /**
     * The factories return these objects for the listed pairs. Equal values can still be separate
     * objects, for example from fromLanguageCountry("de", "de").
     */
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
     * The same object as GERMANY; LanguageContext.get falls back to it.
     */
    @Deprecated
    public static final Language DEFAULT = GERMANY;
}
