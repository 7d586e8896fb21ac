/*
 * Makes a PDFBox Type0 font whose descendant is a CIDFontType2 usable as an AWT font. It hands the
 * embedded TrueType program and unscaled glyph paths to its TrueType-based parent. Glyph checks
 * and code-to-character lookups go through the Type0 font. Derived sizes share the PDFont and
 * mapping through PDFontAWT.
 */
package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class PDCIDType2FontAWT extends PDTrueTypeBasedFontAWT
{
    public PDCIDType2FontAWT(PDType0Font pdFont)
    {
        super(pdFont);

        final PDCIDFont descendant = pdFont.getDescendantFont();
        // This check comes after super has run, so the base mapping and transform already exist
        // when a wrong descendant is rejected.
        if(!(descendant instanceof PDCIDFontType2)) throw new IllegalArgumentException("Type0 font with underlaying '" + PDCIDFontType2.class.getName() + "' font expected, but '" + descendant.getClass().getName() + "' found.");
    }


    protected PDCIDType2FontAWT(PDCIDType2FontAWT original, float sizeValue)
    {
        super(original, sizeValue);
    }


    @Override
    public Font deriveFont(float fontSize)
    {
        // The new instance registers as a derivate of this one and is disposed with it.
        return new PDCIDType2FontAWT(this, fontSize);
    }

    @Override
    public boolean canDisplay(int code)
    {
        try
        {
            return ((PDType0Font)mPDFont).hasGlyph(code);
        }
        catch (IOException e)
        {
            // A font read error counts as "cannot display" instead of propagating.
            return false;
        }
    }

    @Override
    public TrueTypeFont getTrueTypeFont()
    {
        final PDCIDFont cidFont = ((PDType0Font) mPDFont).getDescendantFont();
        // The cast relies on the descendant type checked in the public constructor, which derived
        // copies inherit because they reuse the same PDType0Font.
        return ((PDCIDFontType2)cidFont).getTrueTypeFont();
    }

    @Override
    public GeneralPath getUnderlyingPath(int code) throws IOException
    {
        // Returns the outline exactly as PDFBox gives it, not cloned and not scaled here.
        return ((PDType0Font) mPDFont).getPath(code);
    }

    @Override
    protected Character codeToCharInternal(int code)
    {
        final String unicode = FontUtils.codeToUnicode((PDType0Font)mPDFont, code);
        return FontUtils.unicodeSequenceToChar(unicode);
    }
}
