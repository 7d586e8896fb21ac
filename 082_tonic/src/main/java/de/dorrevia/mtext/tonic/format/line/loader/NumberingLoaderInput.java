/*
 * Bundles the loader state, numbering level, font manager, span font metrics and span that the
 * numbering loader needs. getFontMetrics works the metrics out anew on each call. With no font
 * override on the level it returns the span metrics; with only a size override it rescales them.
 * Otherwise it loads metrics for a font that combines the level's overrides with the span style.
 * The numbering id and level come from the numbering reference of the span's parent content
 * element.
 */
package de.dorrevia.mtext.tonic.format.line.loader;

import de.dorrevia.mtext.tonic.dom.Par;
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
 * An immutable parameter class for the loading of numbering commands.
 *
 */
class NumberingLoaderInput {

    private final LoaderState mLoadingStatus;
    private final Level mLevel;
    private final FontMetricsContainer mFontMetrics;
    private final Span mSpan;
    private final FontMetricsManager mFontManager;

    public NumberingLoaderInput(LoaderState loaderState, Level level, FontMetricsManager fontManager, FontMetricsContainer fontMetrics,
                                Span span) {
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

    public FontMetricsContainer getFontMetrics() throws MissingFontException {
        FontFamily fontFamily = mLevel.getFontFamily();
        FontSize fontSize = mLevel.getFontSize();
        FontStyleValue fontStyle = mLevel.getFontStyle();

        if (fontFamily == null && fontSize == null && fontStyle == null) {
            // no font properties have been overridden - thus we can use the font element from the span
            return mFontMetrics;
        }

        // A size-only override reuses the span's metrics with the level size in mpt, which avoids
        // loading another font.
        if (fontSize != null && fontFamily == null && fontStyle == null) {
            // just a font size change - we can keep the old font metrics with the new size
            return new FontMetricsContainer(mFontMetrics.getMetrics(), fontSize.getMpt(), 0);
        } else {
            SpanStyle spanStyle = mSpan.getStyle();
            Font spanFont = Font.createFont(spanStyle);
            // Each property the level leaves null falls back to the span font. For example, a
            // level that overrides only the family keeps the span's size and style, and the base
            // size always comes from the span.
            Font modifiedFont = new Font(fontSize == null ? spanFont.getSizeType() : fontSize,
                    fontFamily == null ? spanFont.getFamilyType() : fontFamily,
                    fontStyle == null ? spanFont.getStyleType() : fontStyle, spanFont.getBaseSize());
            // A new provider is created on every call, so metrics loaded on this path are not
            // cached between calls.
            return new FontMetricsContainerProvider(mFontManager).loadFontMetrics(modifiedFont, spanStyle);
        }
    }

    public Span getSpan() {
        return mSpan;
    }

    public String getNumberingId() {
        // The span's parent content element must be a Par with a numbering reference; otherwise
        // the lookup fails.
        return mSpan.getParentContentElement().getNumberingRef().getNumberingId();
    }

    /**
     * This uses the same lookup path as getNumberingId and fails the same way when the parent has
     * no numbering reference.
     */
    public int getNumberingLevel() {
        return mSpan.getParentContentElement().getNumberingRef().getLevel();
    }
}
