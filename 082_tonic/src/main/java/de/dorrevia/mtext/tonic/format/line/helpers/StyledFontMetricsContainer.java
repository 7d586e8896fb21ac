/*
 * A metrics container measured at the size of a given font, which it also returns from
 * getStyleRelatedFont, where the base class returns null. The provider uses it for scaled
 * subscript and superscript fonts.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;

public class StyledFontMetricsContainer extends FontMetricsContainer {

    private final Font mStyleRelatedFont;

    public StyledFontMetricsContainer(final FontMetrics metrics, final Font styleRelatedFont,
            final int lineHeightOverride) {
        super(metrics, styleRelatedFont.getSize(), lineHeightOverride);
        mStyleRelatedFont = styleRelatedFont;
    }

    @Override
    public Font getStyleRelatedFont() {
        return mStyleRelatedFont;
    }

}
