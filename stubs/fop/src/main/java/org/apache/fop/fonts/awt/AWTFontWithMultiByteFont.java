package org.apache.fop.fonts.awt;

import java.awt.Font;

import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.MultiByteFont;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * an AWT font made from a FOP multi-byte font, which it keeps for the font's own metrics.
 */
public class AWTFontWithMultiByteFont extends AWTFontWithTriplet {

    private static final long serialVersionUID = 1L;

    private final transient MultiByteFont multiByteFont;

    public AWTFontWithMultiByteFont(Font font, FontTriplet triplet, MultiByteFont multiByteFont) {
        super(font, triplet);
        this.multiByteFont = multiByteFont;
    }

    public MultiByteFont getMultiByteFont() {
        return multiByteFont;
    }

    @Override
    public Font deriveFont(float size) {
        return new AWTFontWithMultiByteFont(super.deriveFont(size), getFontTriplet(), multiByteFont);
    }
}
