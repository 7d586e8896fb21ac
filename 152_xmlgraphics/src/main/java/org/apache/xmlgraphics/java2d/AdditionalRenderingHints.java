package org.apache.xmlgraphics.java2d;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * This class provides rendering hints that go beyond the ones offered by Java2D. 
 */
public class AdditionalRenderingHints {

    /**
     * The size of a base pixel of the object being rendered in device pixels. The actual hint value
     * is a Number.
     */
    public static final RenderingHints.Key KEY_PIXEL_SIZE_IN_DEVICE;

    static {
        // The anonymous subclass gives this key its own class, so its private key number cannot
        // clash with keys of other classes.
        KEY_PIXEL_SIZE_IN_DEVICE = new RenderingHints.Key(1) {
            public boolean isCompatibleValue(Object val) {
                // Only positive numbers are accepted, so RenderingHints rejects zero, negative and
                // non-numeric values.
                return val instanceof Number && ((Number)val).doubleValue() > 0;
            }
        };
    }

    /**
     * Returns the hinted or default pixel size in device space.
     * 
     * @param g2d the Graphics2D from which to extract the hints.
     * @return the pixel size in device space
     */
    public static double getPixelSizeInDevice(Graphics2D g2d) {
        Number pixelSizeInDeviceHint = (Number) g2d.getRenderingHint(KEY_PIXEL_SIZE_IN_DEVICE);
        // When the hint is absent, one base pixel equals one device pixel.
        return (pixelSizeInDeviceHint != null ? pixelSizeInDeviceHint.doubleValue() : 1.0);
    }

}
