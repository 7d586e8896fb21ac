package de.dorrevia.mtext.tonic.format.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;

import org.junit.jupiter.api.Test;

/**
 * Horizontal margin sums of a right-to-left mirrored style.
 */
class StyleDimensionHandlerTest {

    /** Margins 1000 left and 3000 right: the mirrored start side is 3000, both sides 4000. */
    @Test
    void mirroredMarginsTakeTheRightSideAsStart() {
        ContainerStyle style = ContainerStyle.builder().setMargin(new Indents(1000, 0, 3000, 0)).build();
        StyleDimensionHandler<?> handler = new StyleDimensionHandler<>(style, false, 0, true);

        assertEquals(3000, handler.getHorizontalMarginBorderPadding(false));
        assertEquals(4000, handler.getHorizontalMarginBorderPadding(true));
    }
}
