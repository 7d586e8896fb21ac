package org.apache.xmlgraphics.java2d.paint;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * This class extends the {@link TexturePaint} with additional filter functionality.
 */
public class TexturePaintFiltered extends TexturePaint {

    public TexturePaintFiltered(BufferedImage img, Rectangle2D anchor) {
        super(img, anchor);
    }

    /**
     * Every call builds a newly blurred copy of the texture and then delegates to a plain
     * TexturePaint.
     */
    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {

        Rectangle2D anchorRect = getAnchorRect();
        BufferedImage srcImg = getImage();

        int srcImgWidth = srcImg.getWidth(), srcImgHeight = srcImg.getHeight();

        double anchorWidth = anchorRect.getWidth(), anchorHeight = anchorRect.getHeight();

        // Calculate the filter for the target device
        double picturePixels = srcImgWidth * srcImgHeight;
        // This is source pixels per device pixel, since the anchor area times |determinant| is the
        // device area of one tile. For example, a 100x100 image drawn onto 50x50 device pixels
        // gives 4.
        double targetPixels = Math.abs(picturePixels / (anchorWidth * anchorHeight * xform.getDeterminant()));

        // Make sure the blur width is positive, smaller or as big as the filter kernel or a maximum
        // amount of downscaled pixels
        double blurWidth = Math.max(0, Math.min(Math.sqrt(picturePixels), Math.sqrt(targetPixels) - 1));

        BufferedImage filteredTextureImg = TextureBlurUtil.calculateBlurredTexture(getImage(), blurWidth);

        // The same anchor is kept, so tiling matches the unfiltered paint.
        return new TexturePaint(filteredTextureImg, anchorRect).createContext(cm, deviceBounds, userBounds, xform,
                hints);
    }

}
