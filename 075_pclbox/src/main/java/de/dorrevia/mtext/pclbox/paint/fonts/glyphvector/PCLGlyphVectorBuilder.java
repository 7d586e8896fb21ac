/*
 * Turns PCL text bytes into a list of positioned glyphs while tracking a pen position held in
 * mTransform. append scans the bytes for CR, LF, space, backspace and the SO/SI shift codes.
 * Before each of these it flushes the preceding run of plain bytes to appendNoControlCodes, then
 * moves the pen or tells the listener to switch between the secondary and primary font sets. The
 * caller must set the font, point size, transform, carriage return point, column width and row
 * height first. toGlyphVector returns a copy of the glyphs collected so far.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.glyphvector;

import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class PCLGlyphVectorBuilder {
    private static final int CR = '\r';
    private static final int LF = '\n';
    private static final int SPACE = ' ';
    private static final int BS = '\b';

    private static final int SO = 0x0e;
    private static final int SI = 0x0f;

    /**
     * Must be set before append, which throws otherwise; it is called in line on SO and SI, so the
     * next run is drawn with whatever mFont is current once the call returns.
     */
    public PCLFontShiftListener mFontShiftListener;

    private PCLFont mFont = null;

    private float mPointSize = 0;

    private AffineTransform mTransform = new AffineTransform();

    private List<PCLPositionedCharacter> mGlyphVector = new ArrayList<>();

    private Point2D mCarriageReturnPoint = new Point2D.Double();

    private double mColumnWidth;
    private double mRowHeight;
    /**
     * A negative value means no glyph has been placed yet, so backspace falls back to the column
     * width; after the first glyph it holds that glyph's scaled advance.
     */
    private double mBackspaceWidth = -1d;

    public void setFont(PCLFont font) {
        mFont = font;
    }

    public void setPointSize(float pointSize) {
        mPointSize = pointSize;
    }

    public AffineTransform getTransform() {
        return new AffineTransform(mTransform);
    }

    public void setTransform(AffineTransform transform) {
        mTransform.setTransform(transform);
    }

    public Point2D getCurrentPosition() {
        return new Point2D.Double(mTransform.getTranslateX(), mTransform.getTranslateY());
    }

    public void setCarriageReturnPoint(Point2D carriageReturnPoint) {
        this.mCarriageReturnPoint.setLocation(carriageReturnPoint);
    }

    public void setColumnWidth(double columnWidth) {
        this.mColumnWidth = columnWidth;
    }

    public void setRowHeight(double rowHeight) {
        this.mRowHeight = rowHeight;
    }

    public void append(byte[] data, int from, int to) throws IOException {
        if (mFontShiftListener == null) {
            throw new IllegalStateException("Font shift listener must be set first.");
        }

        // batchFrom marks the first byte of the current run of printable bytes; each control code
        // ends the run, and flushBatch restarts it just past the code.
        int batchFrom = from;
        for (int i = from; i < to; ++i) {
            switch (data[i]) {
                case CR:
                    batchFrom = flushBatch(data, batchFrom, i);
                    appendCR();
                    break;
                case LF:
                    batchFrom = flushBatch(data, batchFrom, i);
                    appendLF();
                    break;
                case SPACE:
                    // If the font defines a glyph for space, the space stays in the run and is
                    // drawn as a character; only fonts without one get a blank column-width move.
                    if (mFont.getCharacterDefinition(SPACE) == null) {
                        batchFrom = flushBatch(data, batchFrom, i);
                        appendSpace();
                    }
                    break;
                case BS:
                    batchFrom = flushBatch(data, batchFrom, i);
                    appendBS();
                    break;
                case SO:
                    batchFrom = flushBatch(data, batchFrom, i);
                    mFontShiftListener.setFontSetKey(PCLFontSelectionManager.PCLFontSetKey.SECONDARY);
                    break;
                case SI:
                    batchFrom = flushBatch(data, batchFrom, i);
                    mFontShiftListener.setFontSetKey(PCLFontSelectionManager.PCLFontSetKey.PRIMARY);
                    break;
            }
        }
        // Emits the run left after the last control code; it is empty when the data ends with a
        // control code.
        appendNoControlCodes(data, batchFrom, to);
    }

    private int flushBatch(byte[] data, int batchFrom, int batchTo) throws IOException {
        appendNoControlCodes(data, batchFrom, batchTo);
        // Returning batchTo + 1 skips the control byte itself; for "AB\rC" from 0, CR at 2 draws
        // bytes 0..2 and returns 3, and the final call draws "C".
        return batchTo + 1;
    }

    public void appendNoControlCodes(byte[] data, int from, int to) throws IOException {
        if (from >= to)
            return;

        // Glyph metrics are in font units; adding the point-size scaling onto a copy of the pen
        // lets deltaX advances be applied in font units without touching mTransform's own scale.
        final AffineTransform fontTransform = mFont.getFontDescriptor().getFontTransform(mPointSize);
        AffineTransform transform = new AffineTransform(mTransform);
        transform.concatenate(fontTransform);

        for (int i = from; i < to; ++i) {
            int codepoint = ByteArrayUtil.getByte(data, i);
            PCLFont.PCLCharacterDefinition characterDefinition = mFont.getCharacterDefinition(codepoint);

            // Bytes that have no character definition are skipped and do not move the pen.
            if (characterDefinition != null) {
                Point2D.Double referencePoint = new Point2D.Double(transform.getTranslateX(),
                        transform.getTranslateY());
                AffineTransform glyphTransform = new AffineTransform(transform);
                int deltaX = characterDefinition.getDeltaX();
                transform.translate(deltaX, 0);
                Point2D.Double escapementPoint = new Point2D.Double(transform.getTranslateX(),
                        transform.getTranslateY());

                // New character
                PCLPositionedCharacter positionedCharacter = new PCLPositionedCharacter(mFont, codepoint,
                        characterDefinition, glyphTransform, referencePoint, escapementPoint);
                mGlyphVector.add(positionedCharacter);

                // Stored in pen units, e.g. a deltaX of 500 with a font scale of 0.01 gives a
                // backspace of 5.
                mBackspaceWidth = deltaX * fontTransform.getScaleX();
            }
        }

        // Only the translation is copied back, so the pen keeps its own scale and shear and not
        // the font scaling used inside this method.
        mTransform.setTransform(mTransform.getScaleX(),
                mTransform.getShearY(),
                mTransform.getShearX(),
                mTransform.getScaleY(),
                transform.getTranslateX(),
                transform.getTranslateY());
    }

    public void appendCR() {
        mTransform.setTransform(mTransform.getScaleX(),
                mTransform.getShearY(),
                mTransform.getShearX(),
                mTransform.getScaleY(),
                mCarriageReturnPoint.getX(),
                mCarriageReturnPoint.getY());
    }

    public void appendLF() {
        // Moves down in the pen's own scaled coordinates and leaves x unchanged. The carriage
        // return point moves down with it, so a later CR returns to the start of the new row.
        Point2D delta = mTransform.deltaTransform(new Point2D.Double(0, mRowHeight), null);
        mTransform.translate(0, mRowHeight);
        mCarriageReturnPoint.setLocation(mCarriageReturnPoint.getX() + delta.getX(),
                mCarriageReturnPoint.getY() + delta.getY());
    }

    public void appendSpace() throws IOException {
        mTransform.translate(mColumnWidth, 0);
    }

    public void appendBS() throws IOException {
        if (mBackspaceWidth >= 0d) {
            mTransform.translate(-mBackspaceWidth, 0d);
        } else {
            mTransform.translate(-mColumnWidth, 0d);
        }
    }

    public List<PCLPositionedCharacter> toGlyphVector() {
        return new ArrayList<>(mGlyphVector);
    }

    @FunctionalInterface
    public interface PCLFontShiftListener {
        void setFontSetKey(PCLFontSelectionManager.PCLFontSetKey fontSetKey) throws IOException;
    }

}
