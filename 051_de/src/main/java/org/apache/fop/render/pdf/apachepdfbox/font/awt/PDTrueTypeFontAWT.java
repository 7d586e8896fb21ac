/*
 * Makes a simple TrueType PDF font usable as an AWT font, handing the TrueType program and
 * unscaled glyph paths to its TrueType-based parent. The public constructor walks the font's
 * encoding with FontUtils.processFontEncoding. That walk calls back processFontEncodingEntry to
 * seed the shared code-to-Unicode mapping before any lookup. Derived sizes skip the walk and reuse
 * the mapping.
 */
package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;

public class PDTrueTypeFontAWT extends PDTrueTypeBasedFontAWT implements FontUtils.EncodingEntryHandler
{

    public PDTrueTypeFontAWT(PDTrueTypeFont pdFont)
    {
        super(pdFont);
        // The copy constructor does not call this, because a derived size shares the mapping
        // already built here.
        buildGlyphsMapping();
    }

    protected PDTrueTypeFontAWT(PDTrueTypeFontAWT original, float sizeValue)
    {
        super(original, sizeValue);
    }

    @Override
    public Font deriveFont(float fontSize)
    {
        return new PDTrueTypeFontAWT(this, fontSize);
    }

    private void buildGlyphsMapping()
    {
        FontUtils.processFontEncoding((PDSimpleFont)mPDFont, this);
    }

    @Override
    public void processFontEncodingEntry(int code, Character character, String glyphName) throws IOException
    {
        //first add unicode mapping determined by encoding
        if(character != null) addMapping(code, character.charValue());
    }

    @Override
    public boolean canDisplay(int code)
    {
        try
        {
            // A font read error counts as "cannot display".
            return ((PDTrueTypeFont)mPDFont).hasGlyph(code);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public TrueTypeFont getTrueTypeFont()
    {
        return ((PDTrueTypeFont)mPDFont).getTrueTypeFont();
    }

    @Override
    public GeneralPath getUnderlyingPath(int code) throws IOException
    {
        // Returned as PDFBox gives it, not cloned and not scaled here.
        return ((PDTrueTypeFont) mPDFont).getPath(code);
    }
}
