package de.dorrevia.pdfbox.g2d;

import java.awt.Graphics2D;

/**
 * Finds the {@link PDFBoxG2DExtension} that a Graphics2D offers.
 */
public final class PDFBoxG2DExtensionUtil
{
    private PDFBoxG2DExtensionUtil()
    {
    }

    /**
     * @return the value of the graphics' hint {@link PDFBoxRenderingHints#KEY_PDFBOX_G2D_EXTENSION},
     *         or null if it offers none
     */
    public static PDFBoxG2DExtension getPDFBoxG2DExtension(Graphics2D graphics)
    {
        Object extension = graphics.getRenderingHint(PDFBoxRenderingHints.KEY_PDFBOX_G2D_EXTENSION);
        return extension instanceof PDFBoxG2DExtension ? (PDFBoxG2DExtension) extension : null;
    }
}
