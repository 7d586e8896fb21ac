package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.Font;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * Emulates a simple PDF Type 1 font; glyphs by name through the encoding.
 */
public class PDType1FontAWT extends PDSimpleFontAWT
{
    public PDType1FontAWT(PDType1Font pdFont)
    {
        super(pdFont);
    }

    protected PDType1FontAWT(PDType1FontAWT original, float sizeValue)
    {
        super(original, sizeValue);
    }

    @Override
    public Font deriveFont(float fontSize)
    {
        return new PDType1FontAWT(this, fontSize);
    }
}
