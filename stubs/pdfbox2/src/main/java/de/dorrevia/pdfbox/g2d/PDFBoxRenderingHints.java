package de.dorrevia.pdfbox.g2d;

import java.awt.RenderingHints;

/**
 * The rendering hints through which a Graphics2D offers the page drawer more than the Graphics2D
 * calls.
 */
public final class PDFBoxRenderingHints
{
    /** The key of the hint whose value is the {@link PDFBoxG2DExtension} of a Graphics2D. */
    public static final RenderingHints.Key KEY_PDFBOX_G2D_EXTENSION = new RenderingHints.Key(1)
    {
        @Override
        public boolean isCompatibleValue(Object val)
        {
            return val instanceof PDFBoxG2DExtension;
        }

        @Override
        public String toString()
        {
            return "PDFBox G2D extension";
        }
    };

    private PDFBoxRenderingHints()
    {
    }
}
