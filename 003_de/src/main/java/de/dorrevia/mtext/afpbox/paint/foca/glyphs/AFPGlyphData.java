package de.dorrevia.mtext.afpbox.paint.foca.glyphs;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;

import java.awt.Shape;
import java.util.Collection;

/**
 * Data used to create renderable glyph shapes and metric information.
 */
public interface AFPGlyphData {

    /**
     * IDs are opaque objects meant to be passed back to getGlyphShape and getCharacterMetrics.
     */
    public Collection<?> getGlyphIDs();
    
    /**
     * Returns outlines of the glyph with baseline of glyph at 0/0 and a font matrix
     * with the size of one em.
     */
    public Shape getGlyphShape(Object glyphID) throws AFPException;

    public interface AFPGlyphDataWithMetrics extends AFPGlyphData {    
       
        /**
         * Metrics for a single glyph, looked up by an ID from getGlyphIDs.
         */
        public AFPPaintFontMetrics.AFPPaintCharacterMetrics getCharacterMetrics(Object glyphID) throws AFPException;
    }
}
