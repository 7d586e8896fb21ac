/*
 * Holds a SpanOffsetContext and passes through its span, offset, format position, font metrics,
 * language and part instance, together with the only mutable value here: a set of horizontal
 * spacing operators built from the same font metrics when the context is created.
 */
package de.dorrevia.mtext.tonic.format.line.loader.words;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.command.line.CommandFactory;
import de.dorrevia.mtext.tonic.format.line.LineFormatPosition;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.HorizontalSpacingOperators;
import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

public class WordsLoaderContext {
    private final SpanOffsetContext mSpanContext;
    /**
     * WordsLoader reads this for each word and copies it before applying case-correction changes,
     * so a replacement set through the setter affects only words created afterwards.
     */
    private HorizontalSpacingOperators mHorizontalSpacing;

    public WordsLoaderContext(SpanOffsetContext spanContext) {
        mSpanContext = spanContext;
        // getFontMetrics reads mSpanContext, so that field must be assigned first.
        mHorizontalSpacing = CommandFactory.createSpacingOperators(getFontMetrics());
    }

    public Span getSpan() {
        return mSpanContext.getSpan();
    }

    public int getSpanOffset() {
        return mSpanContext.getSpanOffset();
    }

    public LineFormatPosition getFormatPosition() {
        return mSpanContext.getFormatPosition();
    }

    public FontMetricsContainer getFontMetrics() {
        return mSpanContext.getFontMetrics();
    }

    public HorizontalSpacingOperators getHorizontalSpacing() {
        return mHorizontalSpacing;
    }

    public void setHorizontalSpacing(HorizontalSpacingOperators horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
    }

    public Language getLanguage() {
        return mSpanContext.getLanguage();
    }

    public AbstractPartInstance getCurrentInstance() {
        return mSpanContext.getCurrentInstance();
    }
}
