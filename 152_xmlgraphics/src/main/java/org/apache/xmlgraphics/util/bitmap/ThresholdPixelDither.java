package org.apache.xmlgraphics.util.bitmap;

/**
 * Simple simple threshold dither that process the pixel independently.
 *
 */
public class ThresholdPixelDither implements IPixelDither {

    /** Threshold value for pixel darkest color. */
    public static final int THRESHOLD = 128;

    /** Singleton for the threshold dither. */
    public static final ThresholdPixelDither INSTANCE = new ThresholdPixelDither();

    /** Use {@link #INSTANCE}. */
    private ThresholdPixelDither() {
    }

    @Override
    public boolean dither(int x, int y, int pixel) {
        // Values of 128 and above map to true. Position is ignored, so the one shared instance
        // serves every caller.
        return pixel >= THRESHOLD;
    }

    @Override
    public boolean isPositionDependent() {
        return false;
    }

}
