package de.dorrevia.mtext.tonic.format.line;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FormatterResult;

/**
 * Formatting state for one point in a line: span, part instance, offset into the span, token,
 * language, dimension handler and font metrics. Only the font metrics can change after
 * construction.
 */
public class LineFormatPosition implements FormatterResult
{
    /** a reference to the current span which is formatted */
    private final Span mSpan;
    /** the current instance of the span element */
    private final AbstractPartInstance mInstance;
    /** the text offset of the formatting position relative to the span's part / whole part */
    private final int mSpanOffset;
    /** the formatting token of this position */
    private final FormattingToken mToken;
    /** a reference to the language of the currently loaded text */
    private final Language mLanguage;
    /** the dimension handler assigned to the current span */
    private final StyleDimensionHandler<Span> mDimensionHandler;
    /** a reference to the used font metrics container of the currently loaded font */
    private FontMetricsContainer mFontMetrics;

    private LineFormatPosition(Span span, Language language, int currentSpanTextOffset, FormattingToken token,
            StyleDimensionHandler dimensionHandler, FontMetricsContainer fontMetrics, AbstractPartInstance instance)
    {
        mSpan = span;
        mLanguage = language;
        mInstance = instance;
        mSpanOffset = currentSpanTextOffset;
        mToken = token;
        mDimensionHandler = dimensionHandler;
        mFontMetrics = fontMetrics;
    }

    /**
     * Builds a new dimension handler from the span's style and leaves the font metrics null until
     * setFontMetrics is called.
     */
    private LineFormatPosition(Span span, Language language, int currentSpanTextOffset, FormattingToken token,
            AbstractPartInstance instance)
    {
        this(span, language, currentSpanTextOffset, token, new StyleDimensionHandler(span.getStyle()), null, instance);
    }

    /**
     * Initialisiert eine erste Position zur Formatierung. Diese ist immer am Anfang einer Zeile. Dabei kann zB ein
     * erster Absatz schon mit einem Einzug beginnen.
     *
     * @param span start span
     * @param instance instance related to the start span (used to access blocks if necessary)
     */
    public LineFormatPosition(Span span, AbstractPartInstance instance)
    {
        // A start position always has offset 0 and a new token, and takes its language from the
        // span's style.
        this(span, span.getStyle().getLanguage(), 0, new FormattingToken(), instance);
    }

    /**
     * Uebernimmt die Informationen der vorhergehenden Formatierungsposition fuer die nachfolgende Formatierung. Zusaetzlich
     * wird ein expliziter Offset gesetzt.
     *
     * @param spanOffset the current offset into the current span of the line
     * @param formatDetails used to fill the other data of the formatting position
     */
    public LineFormatPosition(int spanOffset, LineFormatPosition formatDetails)
    {
        // Passes along the token, dimension handler, font metrics and instance references of the
        // given position, so both positions share those objects. Only the offset is new.
        this(formatDetails.getSpan(), formatDetails.getLanguage(), spanOffset, formatDetails.getToken(), formatDetails
                .getDimensionHandler(), formatDetails.getFontMetrics(), formatDetails.getInstance());
    }

    public LineFormatPosition(Span span, int currentSpanTextOffset, AbstractPartInstance instance)
    {
        this(span, span.getStyle().getLanguage(), currentSpanTextOffset, new FormattingToken(), instance);
    }

    public Span getSpan()
    {
        return mSpan;
    }

    public Language getLanguage()
    {
        return mLanguage;
    }

    public AbstractPartInstance getInstance()
    {
        return mInstance;
    }

    public int getSpanOffset()
    {
        return mSpanOffset;
    }

    public FormattingToken getToken()
    {
        return mToken;
    }

    public StyleDimensionHandler<Span> getDimensionHandler()
    {
        return mDimensionHandler;
    }

    public FontMetricsContainer getFontMetrics()
    {
        return mFontMetrics;
    }

    /**
     * Positions copied before this call keep the font metrics they were created with.
     */
    public void setFontMetrics(FontMetricsContainer fontMetrics)
    {
        mFontMetrics = fontMetrics;
    }

    @Override
    public String toString()
    {
        // length(null) is only called when a span is set, so toString also works without one.
        return "LineFormatPosition [mSpanOffset=" + mSpanOffset
                + (mSpan != null ? ", mSpan.length=" + mSpan.length(null) : "") + ", mSpan=" + mSpan + ", mToken="
                + mToken + "]";
    }
}
