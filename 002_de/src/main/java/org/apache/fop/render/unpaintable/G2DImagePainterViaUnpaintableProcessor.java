package org.apache.fop.render.unpaintable;

import de.dorrevia.mtext.unpaintable.UnpaintableAcceptor;
import de.dorrevia.mtext.unpaintable.UnpaintableProcessor;
import de.dorrevia.mtext.unpaintable.UnpaintableSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README
 * "Stand-ins"), written from its callers. It lives with the program's code because it hands the
 * painting to the program's UnpaintableProcessor.
 */
/**
 * Paints a Graphics2D image through the {@link UnpaintableProcessor}: what the acceptor of the
 * target Graphics2D can't paint is painted as bitmaps, the rest natively.
 */
public class G2DImagePainterViaUnpaintableProcessor implements Graphics2DImagePainter {

    private final Graphics2DImagePainter painter;
    private final UnpaintableAcceptor acceptor;
    private final double pixelSizeInDevice;
    private final boolean flipVertical;
    private final Color backgroundColor;
    private final double mergeConstantGain;

    /**
     * @param painter the painter of the image
     * @param acceptor tells what the target Graphics2D can paint
     * @param pixelSizeInDevice the size of a pixel of the bitmaps, in device units
     * @param flipVertical true if the bitmaps have to be flipped vertically
     * @param backgroundColor the background of the bitmaps, or null for white
     * @param mergeConstantGain the gain with which the areas to paint as bitmaps are merged
     */
    public G2DImagePainterViaUnpaintableProcessor(Graphics2DImagePainter painter,
            UnpaintableAcceptor acceptor, double pixelSizeInDevice, boolean flipVertical,
            Color backgroundColor, double mergeConstantGain) {
        this.painter = painter;
        this.acceptor = acceptor;
        this.pixelSizeInDevice = pixelSizeInDevice;
        this.flipVertical = flipVertical;
        this.backgroundColor = backgroundColor;
        this.mergeConstantGain = mergeConstantGain;
    }

    /** {@inheritDoc} */
    public void paint(Graphics2D g2d, final Rectangle2D area) throws IOException {
        UnpaintableSource source = new UnpaintableSource() {
            public void paint(Graphics2D target) {
                try {
                    painter.paint(target, area);
                } catch (IOException ioe) {
                    throw new UncheckedIOException(ioe);
                }
            }
        };
        UnpaintableProcessor.UnpaintableRequest request
                = new UnpaintableProcessor.UnpaintableRequest(area, source, acceptor, g2d);
        request.mPixelSizeInDevice = pixelSizeInDevice;
        request.mBitmapWorkaroundFlipVertical = flipVertical;
        if (backgroundColor != null) {
            request.mWorkaroundBackgroundColor = backgroundColor;
        }
        request.mMergeConstantGain = mergeConstantGain;
        try {
            UnpaintableProcessor.process(request);
        } catch (UncheckedIOException uioe) {
            throw uioe.getCause();
        }
    }

    /** {@inheritDoc} */
    public Dimension getImageSize() {
        return painter.getImageSize();
    }
}
