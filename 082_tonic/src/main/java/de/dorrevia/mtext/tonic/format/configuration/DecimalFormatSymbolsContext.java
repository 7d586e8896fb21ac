/*
 * Singleton cache of decimal and thousand separators per language. A span's own style symbols take
 * priority; otherwise symbols are built once per language from the default number format and then
 * reused by every later caller.
 */
package de.dorrevia.mtext.tonic.format.configuration;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;

import java.util.HashMap;
import java.util.Map;

/**
 * A shared context for decimal format symbols.
 */
public class DecimalFormatSymbolsContext {

    private static final Language DEFAULT_LANGUAGE = Language.UK;

    private final Map<Language, DecimalFormatSymbols> mDecimalFormats;

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach the shared cache.
     */
    private static final DecimalFormatSymbolsContext INSTANCE = new DecimalFormatSymbolsContext();

    private DecimalFormatSymbolsContext() {
        mDecimalFormats = new HashMap<>();
    }

    public static DecimalFormatSymbolsContext getInstance() {
        return INSTANCE;
    }

    /**
     * Resolution order is the span style's explicit symbols first, then the cached or newly built
     * symbols for the span style's language.
     */
    public DecimalFormatSymbols getDecimalFormatSymbols(Span span) {
        DecimalFormatSymbols symbols = span
                .getStyle().getDecimalFormats();

        if (symbols == null) {
            symbols = this.getDecimalFormatSymbols(
                    span.getStyle().getLanguage());
        }

        if (symbols == null) {
            symbols = this.getDecimalFormatSymbols(DEFAULT_LANGUAGE);
        }

        return symbols;
    }

    public DecimalFormatSymbols getDecimalFormatSymbols(Language language) {
        // The map is locked so that concurrent callers never mutate the HashMap at the same time
        // and a language is built and stored only once.
        synchronized (mDecimalFormats) {
            DecimalFormatSymbols result = mDecimalFormats.get(language);
            if (result == null) {
                // Built only on a cache miss: the first request for a language stores a new entry,
                // and the next request returns that same object.
                NumberValueFormat fmt = DataUtils.getNumberFormatter()
                        .createDefaultFormat(language);
                result = new DecimalFormatSymbols(fmt.getDecimalSeparator(),
                        fmt.getThousandSeparator());
                mDecimalFormats.put(language, result);
            }

            return result;
        }
    }

}
