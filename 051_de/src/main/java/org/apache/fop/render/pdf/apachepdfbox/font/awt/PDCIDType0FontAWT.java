/*
 * Makes a PDFBox Type0 font whose descendant is a CIDFontType0 usable as an AWT font. Glyph
 * checks, outlines and code-to-character lookups all go through the Type0 font itself. Each
 * derived size shares the PDFont and the character mapping held by PDFontAWT. Each outline is
 * cloned and then scaled by that size's mPathTransform.
 */
package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class PDCIDType0FontAWT extends PDFontAWT
{
    public PDCIDType0FontAWT(PDType0Font pdFont)
    {
        super(pdFont);

        final PDCIDFont descendant = pdFont.getDescendantFont();
        // The base constructor has already built the mapping and size transform when this check
        // runs, so a wrong descendant fails only here.
        if(!(descendant instanceof PDCIDFontType0)) throw new IllegalArgumentException("Type0 font with underlaying '" + PDCIDFontType0.class.getName() + "' font expected, but '" + descendant.getClass().getName() + "' found.");
    }

    protected PDCIDType0FontAWT(PDCIDType0FontAWT original, float sizeValue)
    {
        super(original, sizeValue);
    }

    @Override
    public Font deriveFont(float fontSize) {
        // Each call creates a new instance that registers itself as a derivate of this one, so
        // disposing this font also disposes it.
        return new PDCIDType0FontAWT(this, fontSize);
    }

    @Override
    public String getPSName()
    {
        final String nameValue = ((PDType0Font)mPDFont).getDescendantFont().getName();
        return stringToPSName(nameValue);
    }

    @Override
    public boolean canDisplay(int code)
    {
        try {
            return ((PDType0Font)mPDFont).hasGlyph(code);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected GeneralPath getGlyphPath(int code)
    {
        try {
            // Cloning first leaves PDFBox's outline untouched while the copy is scaled to this
            // size with Y flipped.
            final GeneralPath path = (GeneralPath)((PDType0Font)mPDFont).getPath(code).clone();
            path.transform(mPathTransform);
            return path;

        } catch (IOException e) {
            throw new RuntimeException("Failed to obtain glyph path.", e);
        }
    }

    @Override
    protected Character codeToCharInternal(int code)
    {
        final String unicode = FontUtils.codeToUnicode((PDType0Font)mPDFont, code);
        // A null result makes codeToChar fall back to a private-use character.
        return FontUtils.unicodeSequenceToChar(unicode);
    }
}
