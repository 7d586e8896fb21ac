/*
 * Maps between three-letter language codes, Locale objects, integer ids and display names using
 * one fixed table. A language's position in the table is its integer id: the int-taking lookups
 * read it, and the id searches return it. The Locale-to-code and code-to-Locale lookups scan the
 * table and save each answer in a lazily created HashMap that has its own lock. The display-name
 * arrays are built once, on first request. Unknown input falls back to the German defaults.
 */
package de.dorrevia.mtext.util.localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public abstract class UserLanguage {

    /**
     * German with no country, so it does not equal the table's first entry, which is German with
     * country Germany. getLanguageLocale returns this locale on every fallback.
     */
    public final static Locale DEFAULT_LOCALE = Locale.GERMAN;

    /**
     * Returned for an out-of-range int id, and used as the default by the one-argument Locale
     * lookup.
     */
    public final static String DEFAULT_LANG_SHORT = "GER";

    /**
     * Immutable pair of one short name and one Locale. Instances exist only inside LANGUAGES.
     */
    private static class Language {
        private final String mShortName;
        private final Locale mLocale;

        public Language(String shortName, Locale locale) {
            mShortName = shortName;
            mLocale = locale;
        }

        public String getShortName() {
            return mShortName;
        }

        public Locale getLocale() {
            return mLocale;
        }
        
    }
    
    /**
     * An entry's position is its integer id, so inserting or reordering entries changes ids that
     * callers may have stored. Several entries share a language; German, for example, appears with
     * Germany, Switzerland, Luxembourg and Austria. Language-only matches pick the earliest such
     * entry.
     */
    private final static Language[] LANGUAGES = {
        new Language("GER", Locale.GERMANY ),
        new Language("ENG", Locale.UK ),
        new Language("FRA", Locale.FRANCE ),
        new Language("ITA", Locale.ITALY ),
        new Language("NOR", new Locale("no", "NO")),
        new Language("SWE", new Locale("sv", "SE")),        
        new Language("DAN", new Locale("da", "DK")),
        new Language("POR", new Locale("pt", "PT")),
        new Language("CZE", new Locale("cs", "CZ")),
        new Language("SPA", new Locale("es", "ES")),
        new Language("DUT", new Locale("nl", "NL")),
        new Language("SVK", new Locale("sk", "SK")),
        new Language("HUN", new Locale("hu", "HU")),
        new Language("ALB", new Locale("sq", "AL")),
        new Language("BAQ", new Locale("eu", "ES")),
        new Language("BEL", new Locale("be", "BY")),
        new Language("BOS", new Locale("bs", "BA")),
        new Language("BUL", new Locale("bg", "BG")),
        new Language("CAT", new Locale("ca", "ES")),
        new Language("EST", new Locale("et", "EE")),
        new Language("FAO", new Locale("fo", "FO")),
        new Language("FIN", new Locale("fi", "FI")),
        new Language("GLE", new Locale("ga", "IE")),
        new Language("GLG", new Locale("gl")),
        new Language("GRC", new Locale("el", "GR")),
        new Language("ICE", new Locale("is", "IS")),
        new Language("KAL", new Locale("kl", "GL")),
        new Language("LAT", new Locale("la")),
        new Language("LAV", new Locale("lv", "LV")),
        new Language("LIT", new Locale("lt", "LT")),
        new Language("LTZ", new Locale("lb", "LU")),
        new Language("MAC", new Locale("mk", "MK")),
        new Language("MLT", new Locale("mt", "MT")),
        new Language("MOL", new Locale("ro", "MD")),
        new Language("POL", new Locale("pl", "PL")),
        new Language("ROH", new Locale("rm")),
        new Language("RUM", new Locale("ro", "RO")),
        new Language("RUS", new Locale("ru", "RU")),
        new Language("SCC", new Locale("sr", "CS")),
        new Language("SCR", new Locale("hr", "HR")),
        new Language("SLV", new Locale("sl", "SI")),
        new Language("SWI", new Locale("de", "CH")),
        new Language("TUR", new Locale("tr", "TR")),
        new Language("UKR", new Locale("uk", "UA")),
        new Language("BRA", new Locale("pt", "BR")),
        new Language("NNO", new Locale("no", "NO", "NY")),
        new Language("USA", Locale.US),
        new Language("FSW", new Locale("fr", "CH")),
        new Language("ISW", new Locale("it", "CH")),
        new Language("FBE", new Locale("fr", "BE")),
        new Language("DBE", new Locale("nl", "BE")),
        new Language("FLX", new Locale("fr", "LU")),
        new Language("GLX", new Locale("de", "LU")),
        new Language("GAT", new Locale("de", "AT"))
    };
    
    
    /**
     * Saved Locale-to-short-name answers from getLanguageShortName. It stays null until that
     * method is first called.
     */
    private static HashMap mLocaleMap = null;

    /**
     * Saved short-name-to-Locale answers from getLanguageLocale(String), created on first use.
     */
    private static HashMap mShortNameMap = null;

    /**
     * Lazy caches for getDisplayLanguagesNames and getDisplayNames. Once filled they are never
     * rebuilt, so they keep the names for the default locale in effect at the first call.
     */
    private static String[] mLangNames = null;
    private static String[] mDispNames = null;
    
    /**
     * Builds a fresh array on each call, in table order, so index i holds the short name for id i.
     */
    public static String[] getLanguageNames() {
        ArrayList result = new ArrayList();
        for (int i = 0; i < LANGUAGES.length; i++) {
            result.add(LANGUAGES[i].getShortName());
        }
        return (String[]) result.toArray(new String[result.size()]);
    }
    
    /**
     * Ids outside 0..LANGUAGES.length-1, including -1 from the id searches, give
     * DEFAULT_LANG_SHORT instead of throwing.
     */
    public static String getLanguageShortName(int ident) {
        
        if(ident >= 0 && ident < LANGUAGES.length) {
            return LANGUAGES[ident].getShortName();
        }
        else {
            return DEFAULT_LANG_SHORT;
        }
    }
    
    public static String getLanguageShortName(Locale locale) {
        return getLanguageShortName(locale, DEFAULT_LANG_SHORT);
    }

    /**
     * Tries the saved map, then a table scan, then the given default. Answers are stored by locale
     * alone, so a later call with a different default for the same locale gets the value stored
     * first.
     */
    public static String getLanguageShortName(Locale locale, String defaultShortName) {
        // The class lock only guards creating the map; reads and inserts below lock the map
        // itself.
        synchronized (UserLanguage.class) {
            if (mLocaleMap == null) {
                mLocaleMap = new HashMap();
            }
        }

        String res;
        String similar;
        int i;
        // The lock is held only for the read. The scan below runs without it, and its result is
        // stored under a second lock.
        synchronized (mLocaleMap) {
            res = (String) mLocaleMap.get(locale);
            if(res != null)
                return res;
            res = null;

            similar = null;
            i = 0;
        }
        
        // exact match wins; otherwise the first entry with the same language is used
        for (; i < LANGUAGES.length; i++) {
            Language lng = LANGUAGES[i];
            Locale locale2 = lng.getLocale();
            // Example: pt_BR first meets pt_PT (POR) and keeps it as the similar entry, then
            // reaches the exact BRA entry and breaks, so BRA wins. de_LI has no exact entry and
            // takes GER, the first German entry.
            if(locale2.equals(locale)) {
                res = lng.getShortName();
                break;
            }
            else if(similar == null && locale2.getLanguage().equals(locale.getLanguage())) {
                similar = lng.getShortName();
            }
        }
        // When there is neither an exact nor a same-language entry, for example for Japanese, the
        // caller's default is used, and it is saved like any other answer.
        if (res == null) {
            res = (similar == null) ? defaultShortName : similar;
        }

        synchronized (mLocaleMap) {
            mLocaleMap.put(locale, res);
        }
        
        return res;
    }
    
    

    /**
     * Out-of-range ids give DEFAULT_LOCALE.
     */
    public static Locale getLanguageLocale(int ident) {
        
        if(ident >= 0 && ident < LANGUAGES.length) {
            return LANGUAGES[ident].getLocale();
        }
        else {
            return DEFAULT_LOCALE;
        }
    }
    
    /**
     * Matches the short name exactly and case-sensitively. Null returns DEFAULT_LOCALE without
     * touching the map. An unknown name such as "ger" is saved with DEFAULT_LOCALE, giving
     * language-only German rather than Germany.
     */
    public static Locale getLanguageLocale(String lang) {
        if (lang == null) {
            return DEFAULT_LOCALE;
        }
    
        synchronized (UserLanguage.class) {
            if (mShortNameMap == null) {
                mShortNameMap = new HashMap();
            }
        }

        Locale res;
        int i;
        synchronized (mShortNameMap) {
            res = (Locale) mShortNameMap.get(lang);
            if(res != null)
                return res;
            res = null;

            i = 0;
        }

        for (; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].getShortName().equals(lang)) {
                res = LANGUAGES[i].getLocale();
                break;
            }
        }
        if (res == null) {
            res = DEFAULT_LOCALE;
        }
    
        synchronized (mShortNameMap) {
            mShortNameMap.put(lang, res);
        }
        return res;
    }

    /**
     * Linear search that returns the table index of the first exact, case-sensitive match. Null,
     * empty or unknown names give -1.
     */
    public static int getLanguageShortNameId(String shortName) {
        if (shortName == null || shortName.length() == 0)
            return -1;
        
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (shortName.equals(LANGUAGES[i].getShortName())) {
                return i;
            }
        }
        return -1;
    }

    
    /**
     * Compares with each locale's language name as rendered in the JVM default locale, so the
     * strings it accepts depend on that locale. Several entries share a language and the first
     * match wins: the German name always gives 0, and the Portuguese name gives POR's index, never
     * BRA's.
     */
    public static int getLanguageDisplayNameId(String displayName) {
        if (displayName == null || displayName.length() == 0)
            return -1;
        
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (displayName.equals(LANGUAGES[i].getLocale().getDisplayLanguage())) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns the cached array itself, so a caller's changes to it show up in later calls. Entries
     * name both language and country, unlike getDisplayLanguagesNames.
     */
    public static String[] getDisplayNames() {
        if (mDispNames == null) {
            mDispNames = new String[LANGUAGES.length];
            for (int i = 0; i < LANGUAGES.length; i++) {
                mDispNames[i] = LANGUAGES[i].getLocale().getDisplayName();
            }
        }
        return mDispNames;
    }
    
    /**
     * Gives language names only, so the several German entries repeat the same text. The array is
     * indexed by id and, as with getDisplayNames, shared between callers.
     */
    public static String[] getDisplayLanguagesNames() {
        if (mLangNames == null) {
            mLangNames = new String[LANGUAGES.length];
            for (int i = 0; i < LANGUAGES.length; i++) {
                mLangNames[i] = LANGUAGES[i].getLocale().getDisplayLanguage();
            }
        }
        return mLangNames;
    }
}
