package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.loader.state.LoaderState;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;

/**
 * Holds the inputs to one numbering load: the loader state to hand on, the level, the span, its
 * base font metrics and a font manager. Most getters return the stored values. getFontMetrics
 * builds metrics from the level's font overrides, and the numbering id and level are read from the
 * numbering reference of the span's parent content element.
 */
class NumberingLoaderInput {

    private final LoaderState mLoadingStatus;

    private final Level mLevel;

    private final FontMetricsContainer mFontMetrics;

    private final Span mSpan;

    /**
     * Used only when the level overrides the font family or style, to load new metrics.
     */
    private final FontMetricsManager mFontManager;

    public NumberingLoaderInput(LoaderState loaderState, Level level, FontMetricsManager fontManager,
            FontMetricsContainer fontMetrics, Span span) {
        mLoadingStatus = loaderState;
        mLevel = level;
        mFontManager = fontManager;
        mFontMetrics = fontMetrics;
        mSpan = span;
    }

    public LoaderState getLoadingStatus() {
        return mLoadingStatus;
    }

    public Level getLevel() {
        return mLevel;
    }

    /**
     * Returns the font metrics to apply. Font family, size and style set on the level override those of the span;
     * if the level sets none of them, the given font metrics are returned.
     */
    public FontMetricsContainer getFontMetrics() throws MissingFontException {
        // Each override is null when the level does not set it.
        FontFamily fontFamily = mLevel.getFontFamily();
        FontSize fontSize = mLevel.getFontSize();
        FontStyleValue fontStyle = mLevel.getFontStyle();
        if (fontFamily == null && fontSize == null && fontStyle == null) {
            return mFontMetrics;
        }
        // When only the size is set, no font is loaded: the span's existing metrics are reused
        // with the level's size in MPT.
        if (fontSize != null && fontFamily == null && fontStyle == null) {
            return new FontMetricsContainer(mFontMetrics.getMetrics(), fontSize.getMpt(), 0);
        }
        SpanStyle spanStyle = mSpan.getStyle();
        Font spanFont = Font.createFont(spanStyle);
        // Each property set on the level replaces the span font's value, and the span font's base
        // size is always kept. For example, a level that sets only a family keeps the span's size
        // and style.
        Font modifiedFont = new Font(fontSize == null ? spanFont.getSizeType() : fontSize,
                fontFamily == null ? spanFont.getFamilyType() : fontFamily, fontStyle == null ? spanFont.getStyleType()
                        : fontStyle, spanFont.getBaseSize());
        return new FontMetricsContainerProvider(mFontManager).loadFontMetrics(modifiedFont, spanStyle);
    }

    public Span getSpan() {
        return mSpan;
    }

    public String getNumberingId() {
        // This needs the span's parent content element and its numbering reference; the id and
        // level are read fresh on each call.
        return mSpan.getParentContentElement().getNumberingRef().getNumberingId();
    }

    public int getNumberingLevel() {
        return mSpan.getParentContentElement().getNumberingRef().getLevel();
    }

}
