/*
 * Bundles a font descriptor, optional glyph data and per-rotation font metrics into one paint
 * font. Callers fetch metrics for a character rotation through needMetrics, which fails with an
 * AFPDataException instead of returning null.
 */
package de.dorrevia.mtext.afpbox.paint.foca.font;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.glyphs.AFPGlyphData;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.util.Map;

public final class AFPPaintFont {
    
    public AFPPaintFont(FontDescriptor fontDescriptor, AFPGlyphData glyphData, 
            Map<AFPRotation, AFPPaintFontMetrics> metricsMap) { 
        
        mFontDescriptor = fontDescriptor;
        mGlyphData = glyphData;
        mMetricsMap = metricsMap;
    }
    
    /**
     * Reports a whole map that is absent apart from a map that lacks just the requested rotation,
     * so the error message shows which of the two is missing.
     */
    public AFPPaintFontMetrics needMetrics(AFPRotation characterRotation) throws AFPDataException {
        if (mMetricsMap == null) {
            throw new AFPDataException("Missing font metrics.");
        }
        
        AFPPaintFontMetrics fontMetrics = mMetricsMap.get(characterRotation);
        if (fontMetrics == null) {
            throw new AFPDataException(String.format("Missing font metrics for rotation %s.", characterRotation));
        }
        
        return fontMetrics;
    }

    @Override
    public String toString() {
        // Stays null-safe for the descriptor, so it can print a font whose descriptor was never
        // set.
        return "AFPPaintFont(" + (mFontDescriptor != null ? FormatUtil.formatString(mFontDescriptor.mTypefaceDescription) : "null") + ")";
    }

    public FontDescriptor mFontDescriptor;
    /**
     * Null when the builder was told not to keep glyph data.
     */
    public AFPGlyphData mGlyphData;
    public Map<AFPRotation, AFPPaintFontMetrics> mMetricsMap;
}
