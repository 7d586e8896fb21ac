package org.apache.xmlgraphics.java2d;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Paints an image onto a Graphics2D.
 */
public interface Graphics2DImagePainter {
    /**
     * Let the implementing object paint on a Graphics2D. The concrete implementation of this
     * interface is responsible to set all user space parameters of the graphics context.
     * 
     * @param g2d
     *            a Graphics2D to paint on
     * @param area
     *            the area as determined by the caller in which the content should be painted
     * @throws IOException
     *             if painting fails because of I/O errors
     */
    void paint(Graphics2D g2d, Rectangle2D area) throws IOException;

    /**
     * Returns the size of the image as determined by the image generator.
     * 
     * @return the image size.
     */
    Dimension getImageSize();
}
