package de.dorrevia.mtext.workbench.imageinspector.swt;

import de.dorrevia.mtext.workbench.imageinspector.Messages;
import de.dorrevia.mtext.workbench.imageinspector.editors.NamedColorPropertyDescriptor;

import java.awt.Color;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.ui.PlatformUI;

/**
 * {@link de.dorrevia.mtext.workbench.common.swt.SWTImageUtil} with additional
 * image utilities for Image Inspector
 */
public class SWTImageUtil extends de.dorrevia.mtext.workbench.common.swt.SWTImageUtil
{
    /** "All channels" entry (in channel combo) */
    public static final String CHANNELCOMBO_ALL_CHANNELS = Messages.SWTImageUtil_AllChannels;

    /**
     * Static utilities only.
     */
    private SWTImageUtil()
    {
    }

    /**
     * Creates a box image data for a specified AWT color
     *
     * @param color AWT color
     * @param width box width (pixels)
     * @param height box height (pixels)
     * @param drawBorder whether to draw a black border
     * @return SWT image data
     */
    public static ImageData createColorBox(Color color, int width, int height, boolean drawBorder)
    {
        // Palette data: 3 8-bit colors
        int bitDepth = 32;
        // Direct palette: red in bits 16-23, green 8-15, blue 0-7. The alpha byte from getRGB is
        // outside all masks, so transparency is dropped.
        PaletteData palette = new PaletteData(0x00FF0000, 0x0000FF00, 0x000000FF);

        // Create image data
        ImageData data = new ImageData(width, height, bitDepth, palette);

        // Fill image data
        int colorValue = color.getRGB();
        for (int y = 0; y < height; y++) 
        {
            for (int x = 0; x < width; x++) 
            {
                data.setPixel(x, y, colorValue);
            }
        }

        if (drawBorder)
        {
            // Draw black border so it can be identified also on white
            // background
            for (int x = 0; x < width; x++)
            {
                // Pixel value 0 is black in this palette. The border is one pixel wide.
                data.setPixel(x, 0, 0);
                data.setPixel(x, height - 1, 0);
            }

            // ...in y-direction
            for (int y = 0; y < height; y++)
            {
                data.setPixel(0, y, 0);
                data.setPixel(width - 1, y, 0);
            }
        }

        return data;
    }

    /**
     * Returns image for a given AWT color
     *
     * @param color color (may be <code>null</code>)
     * @return image (<code>null</code> if color is <code>null</code>)
     */
    public static Image getColorImage(Color color)
    {
        // Valid color?
        if (color != null)
        {
            // First check whether image already exists
            ImageRegistry registry = JFaceResources.getImageRegistry();
            // Color.toString lists only r, g and b, so colors differing only in alpha share one
            // cached image. This matches the palette ignoring alpha.
            String imgName = NamedColorPropertyDescriptor.class.getName() + color.toString();
            // The registry owns cached images; callers must not dispose what is returned.
            Image img = registry.get(imgName);

            // Not cached yet?
            if (img == null)
            {
                // Create image data
                ImageData imageData = createColorBox(color, 13, 13, true);

                // Create image
                img = new Image(PlatformUI.getWorkbench().getDisplay(), imageData);

                // Add to cache
                registry.put(imgName, img);
            }

            return img;
        }
        else
        {
            // No image if color is null
            return null;
        }
    }
}
