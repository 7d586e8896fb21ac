/*
 * Resolves the decimal and thousands separators used to format numbers in a span, through one
 * shared instance. The span's own style symbols win; otherwise symbols are built from the default
 * number format of the span's language, and failing that from that of Language.UK. Built symbols
 * are cached per language, so each language's default format is created at most once.
 */
package de.dorrevia.mtext.tonic.format.configuration;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to get proper {@link DecimalFormatSymbols} instances based on a {@link Span}.
 */
public class DecimalFormatSymbolsContext
{
    /**
     * Fallback language, used only when the span's own language yields no symbols.
     */
    private static final Language                                          DEFAULT_LANGUAGE = Language.UK;
    /**
     * Filled lazily by getDecimalFormatSymbols(Language); every read and write happens while
     * holding this map's monitor.
     */
    private final Map<Language, DecimalFormatSymbols> mDecimalFormats  = new HashMap<Language, DecimalFormatSymbols>();
    private static final DecimalFormatSymbolsContext      INSTANCE         = new DecimalFormatSymbolsContext();

    private DecimalFormatSymbolsContext()
    {
    }

    public static DecimalFormatSymbolsContext getInstance()
    {
        return INSTANCE;
    }

    public DecimalFormatSymbols getDecimalFormatSymbols( Span span )
    {
        DecimalFormatSymbols symbols = span.getStyle().getDecimalFormats();
        if ( symbols == null )
        {
            symbols = getDecimalFormatSymbols( span.getStyle().getLanguage() );
        }
        if ( symbols == null )
        {
            symbols = getDecimalFormatSymbols( DEFAULT_LANGUAGE );
        }
        return symbols;
    }

    public DecimalFormatSymbols getDecimalFormatSymbols( Language language )
    {
        // Locking makes the check-then-put atomic, so concurrent callers for one language all
        // receive the same cached instance.
        synchronized ( mDecimalFormats )
        {
            DecimalFormatSymbols result = mDecimalFormats.get( language );
            if ( result == null )
            {
                NumberValueFormat fmt = DataUtils.getNumberFormatter().createDefaultFormat( language );
                // Only the two separators are taken from the default format; nothing else in it is
                // kept.
                result = new DecimalFormatSymbols( fmt.getDecimalSeparator(), fmt.getThousandSeparator() );
                mDecimalFormats.put( language, result );
            }
            return result;
        }
    }
}
