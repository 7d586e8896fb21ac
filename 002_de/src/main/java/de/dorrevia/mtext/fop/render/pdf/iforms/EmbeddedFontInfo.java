/*
 * Pairs a FOP Font with a PDFFont in public, mutable fields.
 */
package de.dorrevia.mtext.fop.render.pdf.iforms;

import org.apache.fop.fonts.Font;
import org.apache.fop.pdf.PDFFont;

public class EmbeddedFontInfo {
    public Font mFontAP;
    public PDFFont mFontDR;

    public EmbeddedFontInfo() {
    }
}
