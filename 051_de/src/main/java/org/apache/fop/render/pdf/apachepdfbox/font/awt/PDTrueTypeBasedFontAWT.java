package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Base of the emulations of fonts with a TrueType program (simple TrueType fonts and Type0 fonts
 * with a CIDFontType2 descendant). Glyph outlines come by code in the program's font units; they
 * are scaled to the 1000-unit glyph space of the font matrix before the size transform.
 */
public abstract class PDTrueTypeBasedFontAWT extends PDFontAWT
{
    public PDTrueTypeBasedFontAWT(PDFont pdFont)
    {
        super(pdFont);
    }

    protected PDTrueTypeBasedFontAWT(PDTrueTypeBasedFontAWT original, float sizeValue)
    {
        super(original, sizeValue);
    }

    /**
     * @return the TrueType program of the font
     * @throws IOException if the program can't be read
     */
    public abstract TrueTypeFont getTrueTypeFont() throws IOException;

    /**
     * @param code the character code
     * @return the glyph outline in font units, not to be changed
     * @throws IOException if the glyph can't be read
     */
    public abstract GeneralPath getUnderlyingPath(int code) throws IOException;

    @Override
    protected GeneralPath getGlyphPath(int code)
    {
        try {
            final GeneralPath path = (GeneralPath) getUnderlyingPath(code).clone();
            final int unitsPerEm = getTrueTypeFont().getUnitsPerEm();
            if(unitsPerEm > 0 && unitsPerEm != 1000)
            {
                path.transform(AffineTransform.getScaleInstance(1000.0 / unitsPerEm, 1000.0 / unitsPerEm));
            }
            path.transform(mPathTransform);
            return path;

        } catch (IOException e) {
            throw new RuntimeException("Failed to obtain glyph path.", e);
        }
    }
}
