/*
 * Declares a callback that draws PDF text one glyph at a time, plus a flush step for any output an
 * implementation holds back.
 */
package org.apache.fop.render.pdf.apachepdfbox.font;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * Interface allowing glyph by glyph rendering.
 *
 */
public interface GlyphsRenderer {

    void renderGlyph(Matrix textRenderingMatrix, PDFont font, int code, String unicode,
            Vector displacement) throws IOException;

    void flushText() throws IOException;
}
