package org.apache.fop.fonts;

import java.awt.geom.Rectangle2D;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the geometry of text decorations that the Graphics2D implementations of the output formats paint.
 */
public final class FontDecoration {

    private FontDecoration() {
    }

    /**
     * Returns the rectangle that the underline of a text covers, in thousandths of the unit of
     * the text's position (millipoints for a position in points), in a coordinate system whose
     * y axis points down.
     * @param x the x coordinate of the start of the text's baseline
     * @param y the y coordinate of the text's baseline
     * @param font the font (its size in millipoints)
     * @param text the text
     * @return the underline's rectangle: its top left corner, the text's width and the line's
     *          thickness
     */
    public static Rectangle2D getUnderliningDimension(float x, float y, Font font, String text) {
        int thickness = font.getUnderlineThickness();
        // the underline position is the (positive) distance below the baseline
        double top = y * 1000.0 + font.getUnderlinePosition() - thickness / 2.0;
        return new Rectangle2D.Double(x * 1000.0, top, font.getWordWidth(text), thickness);
    }
}
