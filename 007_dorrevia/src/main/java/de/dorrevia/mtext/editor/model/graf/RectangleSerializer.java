package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.Constants;

public class RectangleSerializer extends AttributedGrafObjectSerializer {

    /**
     * Rectangles have their fill attributes checked
     */

    protected boolean checkFillAttributes() {
        return true;
    }

    /**
     * Returns the center point of a given rectangle converted to a M3Text statement string
     * @param rect the rectangle
     * @return the M3Text position info string
     */
    protected String centerPositionToMTextString(final Rectangle rect) {
        // The center uses integer division, so odd extents round toward x1/y1. For example, x1=0
        // and x2=5 give 2. It is written y before x.
        final String result = Constants.twipsToMGraf(rect.y1() + (rect.y2() - rect.y1()) / 2)
                + "/" + Constants.twipsToMGraf(rect.x1() + (rect.x2() - rect.x1()) / 2);
        return result;
    }

}
