package org.apache.fop.render;

import java.awt.Rectangle;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageManager;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README
 * "Stand-ins"), written from its callers.
 */
/**
 * Lets an image handler try to paint an image natively and falls back to a bitmap of the image
 * if the handler's painter can't paint it.
 */
public final class PainterWithFallbackUtil {

    private static Log log = LogFactory.getLog(PainterWithFallbackUtil.class);

    private PainterWithFallbackUtil() {
    }

    /**
     * Paints an image natively; throws {@link UnsupportedOperationException} if it can't.
     */
    public interface PainterWithFallback {

        /**
         * Paints the image natively.
         * @param context the rendering context
         * @param image the image
         * @param pos where to paint it
         * @throws IOException in case of an I/O error
         * @throws UnsupportedOperationException if the image can't be painted natively
         */
        void paint(RenderingContext context, Image image, Rectangle pos) throws IOException;
    }

    /**
     * Paints an image with the painter. If the painter can't paint it, the image converted to a
     * bitmap is returned, for the caller to paint in its place.
     * @param painter the painter
     * @param context the rendering context
     * @param image the image
     * @param pos where to paint it
     * @return null if the painter painted the image, otherwise the bitmap to paint instead
     * @throws IOException in case of an I/O error or if the image can't be converted
     */
    public static ImageHandler.ImageFallbackInfo handleImage(PainterWithFallback painter,
            RenderingContext context, Image image, Rectangle pos) throws IOException {
        try {
            painter.paint(context, image, pos);
            return null;
        } catch (UnsupportedOperationException uoe) {
            log.debug("Cannot paint graphic natively. Falling back to bitmap painting. Reason: "
                    + uoe.getMessage());
        }
        ImageManager imageManager = context.getUserAgent().getFactory().getImageManager();
        try {
            Image bitmap = imageManager.convertImage(image,
                    new ImageFlavor[] {ImageFlavor.RENDERED_IMAGE});
            return new ImageHandler.ImageFallbackInfo(bitmap, pos);
        } catch (ImageException e) {
            throw new IOException("Image conversion error while converting the image to a bitmap"
                    + " as a fallback measure: " + e.getMessage(), e);
        }
    }
}
