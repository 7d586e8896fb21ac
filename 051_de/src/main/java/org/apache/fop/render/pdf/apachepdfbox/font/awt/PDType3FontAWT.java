package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.Font;

import org.apache.pdfbox.pdmodel.font.PDType3Font;

/**
 * Emulates a simple PDF Type 3 font; PDFBox gives no outlines for its glyph procedures, so its glyphs are empty paths.
 */
public class PDType3FontAWT extends PDSimpleFontAWT
{
    public PDType3FontAWT(PDType3Font pdFont)
    {
        super(pdFont);
    }

    protected PDType3FontAWT(PDType3FontAWT original, float sizeValue)
    {
        super(original, sizeValue);
    }

    @Override
    public Font deriveFont(float fontSize)
    {
        return new PDType3FontAWT(this, fontSize);
    }
}
