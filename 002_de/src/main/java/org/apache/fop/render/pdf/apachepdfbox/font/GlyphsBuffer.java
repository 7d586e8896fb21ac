/*
 * Batches consecutive characters that share a font, composite and paint, each with its own
 * transform, and draws every batch as one glyph vector. addCharacter flushes the pending batch
 * before taking a character whose font, composite or paint differs, so a batch never mixes styles.
 * flushBuffer builds the vector and applies the batch's style to the graphics only for the fill,
 * then restores the caller's font, composite and paint. Callers must call flushBuffer once more
 * after the last character, or the final batch is never drawn.
 */
package org.apache.fop.render.pdf.apachepdfbox.font;

import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtension;
import de.dorrevia.pdfbox.g2d.PDFBoxG2DExtensionUtil;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GlyphsBuffer {

    private static final Point2D.Double POINT_ORIGIN = new Point2D.Double();

    private Font mFont = null;
    private Composite mComposite = null;
    private Paint mPaint = null;
    private StringBuilder mText = new StringBuilder();
    private List<AffineTransform> mTransforms = new ArrayList<>();


    public void addCharacter(Graphics2D g, char character, Font font,
            AffineTransform transform, Composite composite, Paint paint) {
        // With "ab" buffered in font F, adding 'c' with a different paint draws "ab" first, then
        // starts a new batch holding only 'c'.
        if (!canAppend(font, composite, paint)) {
            flushBuffer(g);
        }

        if (mText.length() == 0) {
            mFont = font;
            mComposite = composite;
            mPaint = paint;
        }

        mText.append(character);
        // The transform is copied, so later changes the caller makes to its own object do not move
        // a glyph that is already buffered.
        mTransforms.add(new AffineTransform(transform));
    }

    public void flushBuffer(Graphics2D graphics) {
        if (mText.length() == 0) {
            return;
        }

        // The vector is built before the graphics state changes, from whatever render context the
        // graphics holds at that moment.
        GlyphVector glyphVector = makeGlyphVector(graphics, mFont, mText.toString(), mTransforms);

        Font backupFont = graphics.getFont();
        Composite backupComp = graphics.getComposite();
        Paint backupPaint = graphics.getPaint();
        try {
            graphics.setFont(mFont);
            graphics.setComposite(mComposite);
            graphics.setPaint(mPaint);

            PDFBoxG2DExtension pdfBoxG2DExtension = PDFBoxG2DExtensionUtil.getPDFBoxG2DExtension(
                    graphics);
            pdfBoxG2DExtension.fillGlyphVector(glyphVector);

            // The buffer is cleared only after the fill succeeds, so if the fill throws, the batch
            // stays buffered.
            mText.setLength(0);
            mTransforms.clear();
        } finally {
            graphics.setPaint(backupPaint);
            graphics.setComposite(backupComp);
            graphics.setFont(backupFont);
        }
    }

    private static GlyphVector makeGlyphVector(Graphics2D g, Font font, String text,
            List<AffineTransform> transforms) {
        GlyphVector glyphVector = font.createGlyphVector(g.getFontRenderContext(), text);
        int i = 0;
        for (AffineTransform transform : transforms) {
            // Every glyph is placed at the origin, so its own transform alone decides where it
            // lands; the i-th glyph gets the i-th buffered character's transform.
            glyphVector.setGlyphPosition(i, POINT_ORIGIN);
            glyphVector.setGlyphTransform(i, transform);
            i++;
        }
        return glyphVector;
    }

    private boolean canAppend(Font font, Composite composite, Paint paint) {
        // An empty buffer accepts anything. Otherwise all three values must match, and
        // Objects.equals treats two nulls as equal.
        return mText.length() == 0 || Objects.equals(font, mFont)
                && Objects.equals(composite, mComposite) && Objects.equals(paint, mPaint);
    }
}
