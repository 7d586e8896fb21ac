package de.dorrevia.pdfbox.g2d;

import java.awt.Font;
import java.awt.font.GlyphVector;

/**
 * What a Graphics2D offers the page drawer beyond the Graphics2D calls: it takes glyphs with their
 * font itself, e.g. to write them as text of its own output format. A Graphics2D offers it as the
 * value of the rendering hint {@link PDFBoxRenderingHints#KEY_PDFBOX_G2D_EXTENSION}.
 */
public interface PDFBoxG2DExtension
{
    /** Strokes the outlines of the glyphs at the origin of the user space. */
    void strokeGlyphVector(GlyphVector glyphVector);

    /** Fills the glyphs at the origin of the user space. */
    void fillGlyphVector(GlyphVector glyphVector);

    /** Fills the glyphs at the origin of the user space where they are to be stroked. */
    void fillGlyphVectorForStroke(GlyphVector glyphVector);

    /** Makes the font known before glyphs of it are drawn. */
    void embedFont(Font awtFont);

    /** Tells whether the Graphics2D supports final colors. */
    boolean isFinalColorSupported();
}
