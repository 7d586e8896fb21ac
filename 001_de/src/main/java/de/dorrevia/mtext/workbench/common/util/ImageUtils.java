package de.dorrevia.mtext.workbench.common.util;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Conversions of AWT images used by the figures and devices of the workbench.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Returns the image as a BufferedImage; an image that is no BufferedImage is copied into one
     * with the same color model and pixels.
     */
    public static BufferedImage convertRenderedImage(RenderedImage image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        ColorModel colorModel = image.getColorModel();
        WritableRaster raster = colorModel.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        String[] keys = image.getPropertyNames();
        if (keys != null) {
            for (String key : keys) {
                properties.put(key, image.getProperty(key));
            }
        }
        BufferedImage result = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), properties);
        image.copyData(raster);
        return result;
    }

    /**
     * Creates a transparent image of the size of the bounds.
     */
    public static BufferedImage createEmptyBufferedImage(Rectangle bounds) {
        return new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
    }
}
