package org.apache.fop.fonts.awt;

import java.awt.Font;

import org.apache.fop.fonts.FontTriplet;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * an AWT font that carries the FOP font triplet it was made for.
 */
public class AWTFontWithTriplet extends Font implements FontWithTriplet {

    private static final long serialVersionUID = 1L;

    private final FontTriplet triplet;

    /**
     * @param font the AWT font
     * @param triplet the font triplet
     */
    public AWTFontWithTriplet(Font font, FontTriplet triplet) {
        super(font);
        this.triplet = triplet;
    }

    public FontTriplet getFontTriplet() {
        return triplet;
    }

    @Override
    public Font deriveFont(float size) {
        return new AWTFontWithTriplet(super.deriveFont(size), triplet);
    }

    @Override
    public Font deriveFont(java.awt.geom.AffineTransform trans) {
        return new AWTFontWithTriplet(super.deriveFont(trans), triplet);
    }
}
