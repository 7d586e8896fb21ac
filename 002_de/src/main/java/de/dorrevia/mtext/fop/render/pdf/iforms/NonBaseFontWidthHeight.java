/*
 * Answers the metric queries of IWidthHeightGet for a font given as FontInformation. The
 * constructor resolves a FOP Font once, from the font's triplet and the requested size, and every
 * getter delegates to that instance.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.editor.model.FontInformation;

import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontTriplet;

public class NonBaseFontWidthHeight implements IWidthHeightGet {
    private Font mFontInstance;

    public NonBaseFontWidthHeight(FontInformation font, int fontSize, FontInfo fontInfo) {
        // Looks up the font instance once here, so the getters do no further lookups.
        FontTriplet triplet = PDFFormManager.createFontTriplet(font);
        mFontInstance = fontInfo.getFontInstance(triplet, fontSize);
    }

    public int getFontXHeight() {
        return mFontInstance.getXHeight();
    }

    public int getTextWidth(String text) {
        return mFontInstance.getWordWidth(text);
    }

    public int getFontAscenderHeight() {
        return mFontInstance.getMaxAscent();
    }

    public int getFontDescenderHeight() {
        return mFontInstance.getDescender();
    }
}
