package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.Font;

import org.apache.pdfbox.pdmodel.font.PDType1CFont;

/**
 * Emulates a simple PDF Type 1 font with a CFF program (Type1C); glyphs by name through the encoding.
 */
public class PDType1CFontAWT extends PDSimpleFontAWT
{
    public PDType1CFontAWT(PDType1CFont pdFont)
    {
        super(pdFont);
    }

    protected PDType1CFontAWT(PDType1CFontAWT original, float sizeValue)
    {
        super(original, sizeValue);
    }

    @Override
    public Font deriveFont(float fontSize)
    {
        return new PDType1CFontAWT(this, fontSize);
    }
}
