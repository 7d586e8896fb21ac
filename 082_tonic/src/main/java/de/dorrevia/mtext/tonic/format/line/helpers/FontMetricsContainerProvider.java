/*
 * Builds the FontMetricsContainer that a span or view is measured with. For a span it derives a
 * line-height override from the style's char height. It then picks plain metrics or, for subscript
 * and superscript fonts, metrics of a font scaled to two thirds, all looked up through the
 * FontMetricsManager. Views get a ViewFontMetricsContainer built from their own font property.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.propgroup.TextFontProperties;

public class FontMetricsContainerProvider {
    /**
     * Scale applied to the size of subscript and superscript fonts.
     */
    public static final double         SUPER_SUB_SCRIPT_FONT_MULTIPLIER = 2.0 / 3;
    public static final double         SUPER_SCRIPT_ASCENT_MULTIPLIER   = -0.5;
    public static final double         SUB_SCRIPT_ASCENT_MULTIPLIER     = 1.0 / 3;
    private final FontMetricsManager mFontManager;

    public FontMetricsContainerProvider(final FontMetricsManager fontManager) {
        mFontManager = fontManager;
    }

    public FontMetricsContainer loadSpanFontMetrics(final Span span) throws MissingFontException {
        final SpanStyle spanStyle = span.getStyle();
        // The font is derived from the same span style that is then read again for the char
        // height.
        final Font font = Font.createFont(spanStyle);
        return loadFontMetrics(font, spanStyle);
    }

    public FontMetricsContainer loadFontMetrics(final Font font, final SpanStyle spanStyle) throws MissingFontException {
        // only used if a span's line-height is specified
        int lineHeightOverride = 0;
        // at first we have to check that there is a line-height specified
        if (spanStyle != null) {
            final CharHeight charHeight = spanStyle.getCharHeight();
            if (charHeight != null) {
                switch (charHeight.getType()) {
                    case ABSOLUTE:
                        // Absolute heights are taken unchanged as millipoints.
                        lineHeightOverride = charHeight.getMpt();
                    break;
                    case RELATIVE:
                        // the relative value is multiplied by 120
                        lineHeightOverride = (int) Math.round(120.0 * charHeight.getValue(UnitValue.Unit.RELATIVE));
                    break;
                    case AUTOMATIC:
                        // we default to 1.2 of the font-size if an automatic height was set
                        lineHeightOverride = (int) Math.round(1.2 * font.getSize());
                    break;
                    // Any other type leaves the override at zero, so the font's own line height
                    // applies.
                    default:
                        break;
                }
            }

        }

        // a font of a subscript or superscript has a smaller size than the normal font
        if (font.isSubscript() || font.isSuperscript()) {
            return provideStyledFontMetrics(font, lineHeightOverride);
        } else {
            return provideDefaultFontMetrics(font, lineHeightOverride);
        }
    }

    private FontMetricsContainer provideDefaultFontMetrics(final Font font, final int lineHeightOverride) throws MissingFontException {
        // body font metrics
        final FontMetrics metrics = mFontManager.getFontMetrics(font);
        return new FontMetricsContainer(metrics, font.getSize(), lineHeightOverride);
    }

    private FontMetricsContainer provideStyledFontMetrics(final Font font, final int lineHeightOverride) throws MissingFontException {
        // The size is truncated, so 10000 becomes 6666, and the original size type is kept inside
        // ModifiedFontSize. Family, style and base size are carried over unchanged.
        final FontSize styledFontSize = new ModifiedFontSize((int) (font.getSize() * SUPER_SUB_SCRIPT_FONT_MULTIPLIER), font.getSizeType());
        final Font styledFont = new Font(styledFontSize, font.getFamilyType(), font.getStyleType(), font.getBaseSize());

        final FontMetrics metrics = mFontManager.getFontMetrics(styledFont);
        // The scaled font is stored so that callers can read it back through getStyleRelatedFont.
        return new StyledFontMetricsContainer(metrics, styledFont, lineHeightOverride);
    }

    public ViewFontMetricsContainer loadViewFontMetrics(final ContentView view) throws MissingFontException {
        final Font font = view.getProperty(TextFontProperties.FONT);
        final FontMetrics metric = mFontManager.getFontMetrics(font);
        // View containers get no line-height override.
        return new ViewFontMetricsContainer(metric, font.getSize(), view);
    }

}
