/*
 * Font metric queries: x-height, text width, and ascender and descender heights.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

public interface IWidthHeightGet {
    int getFontXHeight();
    int getTextWidth(String text);
    int getFontAscenderHeight();
    int getFontDescenderHeight();
}
