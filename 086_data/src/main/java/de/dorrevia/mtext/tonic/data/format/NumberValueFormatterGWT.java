/*
 * Formats and parses numbers and currency amounts on the GWT platform by building a GWT
 * NumberFormat from per-locale constants and a generated pattern. Constants are looked up by
 * "language_country", then by language, then under the default key, and a new
 * NumberValueConstantsImpl is built from the cached entry so that separator and sign changes act
 * on that new instance. Every format and parse call builds a fresh NumberFormat, so no per-call
 * state is shared between calls. Parsed doubles are narrowed to Integer or Long where no precision
 * is lost, and currency output takes its symbol from an override table and its layout from the
 * locale's currency pattern.
 */
package de.dorrevia.mtext.tonic.data.format;

import com.google.gwt.i18n.client.CurrencyData;
import com.google.gwt.i18n.client.CurrencyList;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.i18n.client.constants.NumberConstants;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

import java.util.HashMap;
import java.util.Map;

@Service(platform=Service.Platform.GWT)
public class NumberValueFormatterGWT implements INumberValueFormatter {
    
    /**
     * Keys are either a bare language or "language_country", because createNumberConstants builds
     * its lookup key as language + "_" + country; a key in any other shape is never found.
     */
    static final Map<String, NumberValueConstantsImpl> NUMBER_CONSTANTS = new HashMap<String, NumberValueConstantsImpl>(); 
    /**
     * Looked up by Language.toString() first, so the country-specific keys only match if that
     * string has the same "language_country" shape; language-only entries map to the generic
     * currency sign "¤".
     */
    static final Map<String, String> CURRENCY_SYMBOL_OVERRIDE = new HashMap<String, String>();
    /**
     * Shared final fallback key for both maps, so each map must keep an entry under it or the
     * lookups at the end of the chain yield null.
     */
    private static final String DEFAULT_VALUE_KEY = "default";

    static {
        
        // Basislocale-Stamm ('xy' oder 'xy_YZ')
        NUMBER_CONSTANTS.put("en", new NumberValueConstantsImpl_en());
        NUMBER_CONSTANTS.put("en_GB", new NumberValueConstantsImpl_en_GB());
        NUMBER_CONSTANTS.put("en_US", new NumberValueConstantsImpl_en_US());
        NUMBER_CONSTANTS.put("de", new NumberValueConstantsImpl_de());
        NUMBER_CONSTANTS.put("cs", new NumberValueConstantsImpl_cs());
        NUMBER_CONSTANTS.put("ca", new NumberValueConstantsImpl_ca());
        NUMBER_CONSTANTS.put("eu", new NumberValueConstantsImpl_eu());
        NUMBER_CONSTANTS.put("fr", new NumberValueConstantsImpl_fr());
        NUMBER_CONSTANTS.put("fr_FR", new NumberValueConstantsImpl_fr_FR());
        NUMBER_CONSTANTS.put("fr_CH", new NumberValueConstantsImpl_fr_CH());
        NUMBER_CONSTANTS.put("gl", new NumberValueConstantsImpl_gl());
        NUMBER_CONSTANTS.put("it_CH", new NumberValueConstantsImpl_it_CH());
        NUMBER_CONSTANTS.put("it", new NumberValueConstantsImpl_it());
        NUMBER_CONSTANTS.put("nl", new NumberValueConstantsImpl_nl());
        NUMBER_CONSTANTS.put("bg", new NumberValueConstantsImpl_bg());
        NUMBER_CONSTANTS.put("da", new NumberValueConstantsImpl_da());
        NUMBER_CONSTANTS.put("es", new NumberValueConstantsImpl_es());
        NUMBER_CONSTANTS.put("es_ES", new NumberValueConstantsImpl_es_ES());
        NUMBER_CONSTANTS.put("hr", new NumberValueConstantsImpl_hr());
        NUMBER_CONSTANTS.put("hu", new NumberValueConstantsImpl_hu());
        NUMBER_CONSTANTS.put("pl", new NumberValueConstantsImpl_pl());
        NUMBER_CONSTANTS.put("pt", new NumberValueConstantsImpl_pt());
        NUMBER_CONSTANTS.put("pt_PT", new NumberValueConstantsImpl_pt_PT());
        NUMBER_CONSTANTS.put("ro", new NumberValueConstantsImpl_ro());
        NUMBER_CONSTANTS.put("sl", new NumberValueConstantsImpl_sl());
        NUMBER_CONSTANTS.put("sk", new NumberValueConstantsImpl_sk());
        NUMBER_CONSTANTS.put("fr_BE", new NumberValueConstantsImpl_fr_BE());
        NUMBER_CONSTANTS.put("nl_BE", new NumberValueConstantsImpl_nl_BE());
        NUMBER_CONSTANTS.put("fr_LU", new NumberValueConstantsImpl_fr_LU());
        NUMBER_CONSTANTS.put("de_LU", new NumberValueConstantsImpl_de_LU());
        NUMBER_CONSTANTS.put("de_AT", new NumberValueConstantsImpl_de_AT());
        NUMBER_CONSTANTS.put("de_CH", new NumberValueConstantsImpl_de_CH());
        // Last resort in createNumberConstants, reached for a null Language or one whose language
        // and country both have no entry.
        NUMBER_CONSTANTS.put(DEFAULT_VALUE_KEY, new NumberValueConstantsImpl_default());

        // Mapping sprache_länder auf Zeichen für Währung
        
        CURRENCY_SYMBOL_OVERRIDE.put("bg", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("bg_BG", "лв.");
        CURRENCY_SYMBOL_OVERRIDE.put("da", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("ca", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("ca_ES", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("cs", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("cs_CZ", "Kč");
        CURRENCY_SYMBOL_OVERRIDE.put("da_DK", "kr.");
        CURRENCY_SYMBOL_OVERRIDE.put("de", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("de_AT", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("de_DE", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("de_CH", "CHF");
        CURRENCY_SYMBOL_OVERRIDE.put("de_LU", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("en", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("en_GB", "£");
        CURRENCY_SYMBOL_OVERRIDE.put("en_US", "$");
        CURRENCY_SYMBOL_OVERRIDE.put("es", "¤"); 
        CURRENCY_SYMBOL_OVERRIDE.put("es_ES", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("eu", "¤"); 
        CURRENCY_SYMBOL_OVERRIDE.put("eu_ES", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("fr", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("fr_BE", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("fr_CH", "CHF");
        CURRENCY_SYMBOL_OVERRIDE.put("fr_FR", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("fr_LU", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("gl", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("gl_ES", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("hr", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("hr_HR", "EUR");
        CURRENCY_SYMBOL_OVERRIDE.put("hu", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("hu_HU", "Ft");
        CURRENCY_SYMBOL_OVERRIDE.put("it", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("it_CH", "CHF");
        CURRENCY_SYMBOL_OVERRIDE.put("it_IT", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("nl", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("nl_BE", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("nl_NL", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("pl", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("pl_PL", "zł");
        CURRENCY_SYMBOL_OVERRIDE.put("pt", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("pt_PT", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("ro", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("ro_RO", "RON");
        CURRENCY_SYMBOL_OVERRIDE.put("sl", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("sl_SI", "\u20AC" /* EUR */);
        CURRENCY_SYMBOL_OVERRIDE.put("sk", "¤");
        CURRENCY_SYMBOL_OVERRIDE.put("sk_SK", "\u20AC" /* EUR */);
        // Reached by formatCurrency when neither the full locale string nor, for a locale with a
        // country, its bare language has an entry.
        CURRENCY_SYMBOL_OVERRIDE.put(DEFAULT_VALUE_KEY, "¤");
    }
    
    /*
     * Eigene Subklasse von NumberFormat, damit der protected
     * Konstruktor genutzt werden kann.
     */
    private static class NumberFormatEx extends NumberFormat {
        protected NumberFormatEx(NumberConstants numberConstants, String pattern, CurrencyData cdata,
                boolean userSuppliedPattern) {
            super(numberConstants, pattern, cdata, userSuppliedPattern);
        }
        
        /**
         * The currency data comes from the locale constants' defCurrencyCode via CurrencyList, and
         * passing true marks the pattern as supplied by the caller rather than taken from the
         * locale.
         */
        public static NumberFormat getFormatEx(NumberConstants numberConstants, String pattern) {
            return new NumberFormatEx(numberConstants, pattern, CurrencyList.get().lookup(
                    numberConstants.defCurrencyCode()), true);
        }
    }

    @Override
    public String format(Number value, char decimalSeparator,
                         char thousandSeparator, int fractionalDigits,
                         int leadingZeros, Language lang) {
        // A zero decimal separator therefore also suppresses the fraction part: the pattern is
        // built with fractionalDigits 0, and getNumberFormat keeps the locale's own decimal
        // separator.
        if (decimalSeparator == 0) {
            // Dezimalstellen ignorieren
            fractionalDigits = 0;
        }
        // The thousand separator decides grouping here: a zero char yields an ungrouped pattern,
        // while any other char is both set as separator and enables groups of three.
        NumberFormat format = getNumberFormat(lang, decimalSeparator, thousandSeparator,
                fractionalDigits, leadingZeros, /* forParse= */ false);
        return format.format(value);
    }

    @Override
    public String format(Number value, Language lang, int fractionalDigits, int leadingDigits) {
        // Unlike the variant with explicit separators, grouping here follows the locale: it is
        // used only when the locale's grouping separator is a non-empty string.
        NumberFormat format = getNumberFormat(lang, fractionalDigits, leadingDigits, /*forParse*/ false);
        return format.format(value);
    }

    /**
     * Alternative Version bei welcher die Trenner explizit mitgegeben werden.
     */
    @Override
    public Number parse(String value, char decimalSeparator,
                        char thousandSeparator, Language language) {
        
        // Passing -1 for both counts builds a pattern with no required leading digits and up to
        // nine optional fraction digits, e.g. "#,##0.#########" when a non-zero thousand separator
        // is given.
        NumberFormat format = getNumberFormat(language, decimalSeparator, thousandSeparator, -1, -1, 
                /* forParse= */ true);
        return checkLong(format.parse(value));
    }
    
    /**
     * Narrows a parsed double to the smallest exact boxed type: 42.0 becomes Integer 42, 3.0E9
     * becomes Long 3000000000 because the int cast wraps, and 2.5 stays Double.
     */
    private Number checkLong(double doubleResult) {
        long longResult = (long)doubleResult;
        // Any value the long cast cannot reproduce stays a double, including NaN and values beyond
        // the long range; negative zero is caught separately because it compares equal to 0L, and
        // 1/-0.0 gives negative infinity.
        boolean gotDouble = doubleResult != longResult 
                || (doubleResult == 0.0 && (1/doubleResult) < 0.0); // negative zero
        if (gotDouble)
            return doubleResult;
        // Casting to int and comparing back detects overflow; 3000000000 wraps to a different int
        // and so falls through to the Long result.
        int intResult = (int) longResult;
        if (intResult == longResult) 
            return intResult;
        return longResult;
    }

    @Override
    public Number parse(String value, Language lang) {
        // Same pattern as the other parse, but grouping is enabled only if the locale has a
        // non-empty grouping separator; parse failures from NumberFormat propagate to the caller.
        NumberFormat format = getNumberFormat(lang, -1, -1, /* forParse= */ true);
        return checkLong(format.parse(value));
    }

    /**
     * Liefert die zu den Spracheinstellungen gehörenden Zahlenformatierungs-Konstanten.
     * Existiert für die Spracheinstellung kein Basislocale, so wird versucht, die Konstanten
     * aus der jeweiligen Sprache zu beziehen. Statt ein null zu liefern, wird in diesem Fall
     * auf das default-Locale zurückgefallen.
     * 
     * Änderungen an den Zahlenformatierungs-Konstanten sind möglich, ohne dadurch das gecachete
     * Basislocale zu manipulieren.
     */
    public NumberValueConstantsImpl createNumberConstants(Language lang) {
        if (lang != null) {
            String language = lang.getLanguage();
            String country = lang.getCountry();
            // Only with a country is the more specific key tried first, e.g. de/CH finds "de_CH",
            // while de/DE has no "de_DE" entry and falls back to "de".
            if (country != null) {
                NumberValueConstantsImpl constants = NUMBER_CONSTANTS.get(language + "_" + country);
                if (constants != null)
                    return new NumberValueConstantsImpl(constants);
            }
            NumberValueConstantsImpl constants = NUMBER_CONSTANTS.get(language);
            if (constants != null)
                return new NumberValueConstantsImpl(constants);
        }
        // A null Language skips both lookups and lands here.
        return new NumberValueConstantsImpl(NUMBER_CONSTANTS.get(DEFAULT_VALUE_KEY));
    }

    /**
     * Liefert das Nummernformat zum Parsen bzw. Formatieren von Zahlen zurück.
     * 
     * @param forParse
     *            zur Benutzung für parse (true)
     */
    private NumberFormat getNumberFormat(Language lang, int fractionDigits, int leadingDigits, boolean forParse) {
        NumberValueConstantsImpl constants = createNumberConstants(lang);
        // The grouping check reads the locale's separator before any change, so a locale with an
        // empty grouping separator gets an ungrouped pattern.
        String pattern = getNumberPattern(fractionDigits, leadingDigits, !constants.groupingSeparator().isEmpty());
        // Setting both signs to "\0" keeps '%' and '‰' in the input from being treated as percent
        // or per-mille, which would scale the parsed value.
        if (forParse) {
            // Prozent- und Promillezeichen beim Parsen deaktivieren
            constants.mPercent = "\0";
            constants.mPerMill = "\0";
        }
        return NumberFormatEx.getFormatEx(constants, pattern);
    }
    
    /**
     * Liefert das {@link NumberFormat} zurück.
     * 
     * @param decimalSeparator
     *            der Dezimaltrenner (falls 0: Dezimaltrenner der Sprache)
     * @param thousandSeparator
     *            der Tausendtrenner
     * @param fractionalDigits
     *            Anzahl der Dezimalstellen
     * @param leadingZeros
     *            Anzahl der Vornullen
     * @param forParse
     *            zur Benutzung für parse (true)
     * @return Format
     */
    private NumberFormat getNumberFormat(Language lang, char decimalSeparator, char thousandSeparator,
            int fractionalDigits, int leadingZeros, boolean forParse) {
        NumberValueConstantsImpl constants = createNumberConstants(lang);
        // The separators are written into the new constants instance before the NumberFormat is
        // built, so they take effect only for this one format.
        if (decimalSeparator != 0) {
            constants.setDecimalSeparator(String.valueOf(decimalSeparator));
        }
        // Set even when zero; the pattern then has no grouping, so the "\0" separator is not
        // emitted when formatting.
        constants.setGroupingSeparator(String.valueOf(thousandSeparator));
        if (forParse) {
            // Prozent- und Promillezeichen beim Parsen deaktivieren
            constants.mPercent = "\0";
            constants.mPerMill = "\0";
        }
        String pattern =
                getNumberPattern(fractionalDigits, leadingZeros, thousandSeparator != 0);
        return NumberFormatEx.getFormatEx(constants, pattern);
    }

    /**
     * Builds a DecimalFormat-style pattern from the integer and fraction parts; for example (2, 2,
     * true) gives "#,#00.00" and (-1, -1, false) gives "#0.#########".
     */
    private String getNumberPattern(int fractionDigits, int leadingDigits, boolean groupingUsed) {
        // Dezimalteil ausgeben
        String result = fractionDigits == 0 ? "" : ".";
        String fractionPattern = "";
        if (fractionDigits == -1) {
            // mit bis zu 9 Nachkommastellen
            for (int i = 1; i <= 9; i++) {
                fractionPattern += "#";
            }
        } else {
            for (int i = 1; i <= fractionDigits; i++) {
                fractionPattern += "0";
            }
        }
        result += fractionPattern;

        // Vornullen ausgeben
        String leadingPattern = "";
        if (leadingDigits > 0) {
            // With grouping the loop runs at least three times so a comma can be placed, and the
            // positions above leadingDigits become optional '#'. For example, with leadingDigits 2
            // and grouping the steps are "0", "00", "#00" and then ",#00".
            for (int i = 1; i <= Math.max(groupingUsed ? 3 : 0, leadingDigits); i++) {
                if (i == 1) {
                    leadingPattern = "0";
                } else {
                    leadingPattern = (i <= leadingDigits ? "0" : "#") + leadingPattern;
                    // A comma after every third digit from the right gives groups of three; with
                    // leadingDigits 4 the result is "0,000".
                    if (groupingUsed && i % 3 == 0) {
                        // Tausendertrennzeichen hinzufügen
                        leadingPattern = "," + leadingPattern;
                    }
                }
            }
            // A pattern starting with '0' or ',' gets a '#' in front, so ",#00" becomes "#,#00"
            // and "00" becomes "#00".
            if (!leadingPattern.startsWith("#")) {
                // es muss mindestens ein # gesetzt sein
                leadingPattern = "#" + leadingPattern;
            }
        } else {
            // Zero or negative leading counts, including the -1 used for parsing, need no minimum
            // beyond one digit.
            if (groupingUsed) {
                leadingPattern = "#,##0";
            } else {
                leadingPattern = "#0";
            }
        }

        result = leadingPattern + result;
        return result;
    }

    @Override
    public String formatCurrency(String value, NumberValueFormat.CurrencyFormatType type,
                                 String currencySymbol) {
        // Layout and symbol placement are left entirely to the given format type.
        return type.format(currencySymbol, value);
    }

    @Override
    public String formatCurrency(String value, Language lang) {
        // lang must not be null here, since toString is called on it directly, unlike
        // createNumberConstants, which accepts null.
        String currencySymbol = CURRENCY_SYMBOL_OVERRIDE.get(lang.toString());
        NumberConstants constants = createNumberConstants(lang);
        if (currencySymbol == null) {
            // A locale with a country but no full entry falls back to its bare language, e.g.
            // de_BE has no entry and gets "¤" from "de".
            if (lang.hasCountry()) {
                currencySymbol = CURRENCY_SYMBOL_OVERRIDE.get(lang.getLanguage());
            }
            if (currencySymbol == null) {
                currencySymbol = CURRENCY_SYMBOL_OVERRIDE.get(DEFAULT_VALUE_KEY);
            }
        }

        // Symbol position comes from the locale's currency pattern, while the symbol itself comes
        // from the override table; the two lookups are independent.
        NumberValueFormat.CurrencyFormatType type = DataUtils.getCurrencyFormatType(constants.currencyPattern());
        return type.format(currencySymbol, value);
    }

    /**
     * Formatierungsparameter für Zahlen erzeugen. Nutzt dazu NumberConstants für die
     * entsprechende Locale.
     */
    @Override
    public NumberValueFormat createDefaultFormat(Language lang) {
        // The locale's decimal and grouping separators seed the default format.
        NumberConstants numberConstants = createNumberConstants(lang);

        NumberValueFormat result = new NumberValueFormat();
        // charAt(0) requires both separators to be non-empty strings; only their first char is
        // kept.
        result.setDecimalSeparator(numberConstants.decimalSeparator().charAt(0));
        result.setThousandSeparator(numberConstants.groupingSeparator().charAt(0));
        return result;
    }
}
