package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.configuration.Context;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;

/**
 * Class with contextual information about the resolving of the content of a span. The context
 * provides informations about the position of the next word formatting and information objects
 * (e.g. the span itself and the font metrics used for the layouting of examples).
 * The part instance of the position describes the part instance of all items which are rendered.
 * Please note that the part instances for the inline markers within an SpanItemContext itself may be different.
 */
public class SpanOffsetContext implements Context {
    /**
     * Most getters read through this position on every call rather than copying its values.
     */
    private final LineFormatPosition mFormatPosition;
    private final FontMetricsContainer mFontMetrics;
    private final StyleDimensionHandler mElementHandler;

    /**
     * Initializes the span context with the information from the line format position.
     * @param formatPosition Current format position information (e.g. span, position, ...).
     *         The span offset of the position describes the position of the next word
     *         inside the whole span (not the span item!).
     * @param fontMetrics Container with font metrics objects
     */
    public SpanOffsetContext(LineFormatPosition formatPosition, FontMetricsContainer fontMetrics) {
        // formatPosition must not be null, because the constructor reads its dimension handler
        // right away.
        mFormatPosition = formatPosition;
        mFontMetrics = fontMetrics;
        // The dimension handler is captured once, so a later change on the position is not seen
        // through getElementHandler.
        mElementHandler = formatPosition.getDimensionHandler();
    }

    /**
     * Provides the span which is formatted.
     * @return Span of the loader context
     */
    public Span getSpan() {
        return mFormatPosition.getSpan();
    }

    /**
     * Provides the position of the next word inside the whole span.
     * @return Offset of the next word inside the span
     */
    public int getSpanOffset() {
        // This is an offset in the whole span. For example, with items "ab" and "cd", a word
        // starting at "cd" has offset 2, not 0.
        return mFormatPosition.getSpanOffset();
    }

    /**
     * Provides the format position of the contextual information.
     * @return Format position of the context
     */
    public LineFormatPosition getFormatPosition() {
        return mFormatPosition;
    }

    /**
     * Provides the polymorphic font metrics of the context
     * @return Font metrics of the context (polymorphic views)
     */
    public FontMetricsContainer getFontMetrics() {
        return mFontMetrics;
    }

    /**
     * Provides the style dimension handler of the context
     * @return Style dimension handler
     */
    public StyleDimensionHandler getElementHandler() {
        return mElementHandler;
    }

    /**
     * Provides the part instance of execution of the rendered elements as word markers, inline
     * pictures and fields. Please note that the part instances of the markers itself may
     * differ from this part instance.
     *
     * @return Part instance for the execution of the rendered elements.
     */
    public AbstractPartInstance getCurrentInstance() {
        // This is the instance of the rendered items, which may differ from the instance of
        // markers inside the span.
        return mFormatPosition.getInstance();
    }

    /**
     * Provides the language of the current span which is formatted, taken from the line format position.
     *
     * @return Language of this span context.
     */
    public Language getLanguage() {
        return mFormatPosition.getLanguage();
    }
}
