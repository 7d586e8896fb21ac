/*
 * Interface for code that draws a raster image onto a device, with position, size and horizontal
 * offset given in twips.
 */
package de.dorrevia.mtext.editor.device;

import java.awt.image.RenderedImage;

public interface DeviceImageRenderer {
    
    /** render raster image to device */
    void renderImage(RenderedImage renderedImage, int xTwips, int yTwips, 
            int widthTwips, int heightTwips, int xOffsetTwips);
}
