/*
 * Ignores every drawing call except images and hands each image to the handler, together with
 * three 1-based counters. Each image is first copied into a new ARGB image. The absolute counter
 * runs across the whole stream, while the relative counter restarts on every page.
 * incrementPageNumber must be called once at the end of each page; otherwise page numbers stay at
 * 1 and the relative counter keeps growing.
 */
package de.dorrevia.mtext.pclbox.tools.extractimages;

import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLPositionedCharacter;
import de.dorrevia.mtext.pclbox.paint.mergecontrol.PCLLogicalOperation;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/**
 * Special painter which only collects images and numbers them.
 *
 */
final class PCLExtractImagesPainter implements PCLBoxPainter {
    private final PCLExtractImagesHandler mImageHandler;
    private int mAbsolutePos = 1; // 1-based
    private int mRelativePos = 1; // 1-based
    private int mPageNumber = 1; // 1-based

    PCLExtractImagesPainter(PCLExtractImagesHandler imageHandler) {
        mImageHandler = imageHandler;
    }

    /**
     * Moves on to the next page and resets the per-page image counter; the absolute counter is
     * left untouched.
     */
    protected void incrementPageNumber() {
        mPageNumber++;
        mRelativePos = 1;
    }

    @Override
    public void setTransform(AffineTransform transform) throws IOException {
    }

    @Override
    public void setLogicalOperation(PCLLogicalOperation logicalOperation) {
    }

    @Override
    public void setClipRect(Rectangle2D clipRect) throws IOException {
    }

    @Override
    public void draw(Shape path, Color color, PCLBoxStroke stroke) throws IOException {
    }

    @Override
    public void fill(Shape path, PCLBoxPaint paint) throws IOException {
    }

    @Override
    public void drawGlyphVector(List<PCLPositionedCharacter> glyphVector,
                                PCLBoxPaint texturePaint, Color strokeColor) throws IOException {
    }

    @Override
    public void drawImage(BufferedImage image, AffineTransform transform,
                          PCLBoxPaint texturePaint) throws IOException {
        // The copy has the source's pixel size and is drawn with an identity transform, so the
        // transform and texture paint arguments have no effect on what the handler receives.
        BufferedImage temp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = temp.createGraphics();
        try {
            g2d.drawRenderedImage(image, new AffineTransform());
        } finally {
            g2d.dispose();
        }
        // The position is built before both counters are incremented. If pages 1 and 2 held five
        // images, the second image on page 3 gets absolute 7, relative 2, page 3.
        mImageHandler.image(temp, new PCLImagePosition(mAbsolutePos, mRelativePos, mPageNumber));
        mRelativePos++;
        mAbsolutePos++;
    }
}
