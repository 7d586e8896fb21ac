/*
 * Presents a PDFBox Type 0 font whose descendant is a CID Type 0 font as an AWT font. Glyph
 * outlines come from PDFBox per code, are copied, and are moved by the inherited path transform.
 * Glyph availability comes from hasGlyph, and characters come from the font's UCS2 CMap.
 * deriveFont produces a resized instance through the protected copy constructor.
 */
package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * AWT Font implementation of a PDF type 0 font using CID Type 0 fonts.
 * 
 */
public class PDCIDType0FontAWT extends PDFontAWT {

    public PDCIDType0FontAWT(PDType0Font pdFont) {
        super(pdFont);
        PDCIDFont descendant = pdFont.getDescendantFont();
        // The check runs after the superclass constructor, and any other descendant type is
        // rejected with IllegalArgumentException.
        if (!(descendant instanceof PDCIDFontType0)) {
            throw new IllegalArgumentException("Type0 font with underlaying '"
                    + PDCIDFontType0.class.getName()
                    + "' font expected, but '"
                    + descendant.getClass().getName()
                    + "' found.");
        }
    }

    protected PDCIDType0FontAWT(PDCIDType0FontAWT original, float size) {
        super(original, size);
    }

    @Override
    public Font deriveFont(float size) {
        return new PDCIDType0FontAWT(this, size);
    }

    @Override
    public String getPSName() {
        String nameValue = ((PDType0Font) mPDFont).getDescendantFont().getName();
        return stringToPSName(nameValue);
    }


    @Override
    public boolean canDisplay(int code) {
        try {
            // A read failure is reported as "cannot display" rather than thrown.
            return ((PDType0Font) mPDFont).hasGlyph(code);
        } catch (IOException except) {
            return false;
        }
    }

    @Override
    protected GeneralPath getGlyphPath(int code) {
        try {
            // The path is cloned so that the transform changes only the copy, not the object
            // PDFBox returned.
            GeneralPath path = (GeneralPath) ((PDType0Font) mPDFont).getPath(code)
                    .clone();
            path.transform(mPathTransform);
            return path;
        } catch (IOException except) {
            // Read failures become unchecked exceptions because the overridden method declares
            // none.
            throw new RuntimeException("Failed to obtain glyph path.", except);
        }
    }

    @Override
    protected Character codeToCharInternal(int code) {
        // The result is null when the font has no UCS2 CMap, or when the code maps to anything but
        // one char; a code resolving to "fi" gives null.
        String unicode = FontUtils.codeToUnicode((PDType0Font) mPDFont, code);
        return FontUtils.unicodeSequenceToChar(unicode);
    }

}
