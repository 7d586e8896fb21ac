/*
 * Collects, in first-seen order, the distinct fonts used by a list of positioned characters. The
 * painter's text conversion iterates these sets to build one AWT glyph vector per font.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.g2d;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLUnboundFont;
import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class PCLGlyphVectorUtil {
    private PCLGlyphVectorUtil() {
    }

    public static Set<PCLUnboundFont> getUnboundFonts(List<PCLPositionedCharacter> glyphVector) {
        final Set<PCLUnboundFont> unboundFonts = new LinkedHashSet<>();

        for (final PCLPositionedCharacter positionedCharacter : glyphVector) {
            PCLFont font = positionedCharacter.mFont;

            // Characters whose font is not a PCLFontBinding contribute nothing, so the result can
            // be smaller than the font set, or empty.
            if (font instanceof PCLUnboundFont.PCLFontBinding) {
                PCLUnboundFont unboundFont = ((PCLUnboundFont.PCLFontBinding) font).getUnboundFont();
                unboundFonts.add(unboundFont);
            }
        }

        return unboundFonts;
    }

    /**
     * Every character's font is added, whether bound or not; duplicates collapse by the fonts'
     * equals, keeping the first one seen.
     */
    public static Set<PCLFont> getFonts(List<PCLPositionedCharacter> glyphVector) {
        final Set<PCLFont> fonts = new LinkedHashSet<>();

        for (final PCLPositionedCharacter positionedCharacter : glyphVector) {
            fonts.add(positionedCharacter.mFont);
        }

        return fonts;
    }
}
