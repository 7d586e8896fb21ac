package org.apache.xmlgraphics.util.bitmap;

/**
 * Bitmap image pixel (B/W) dither interface. Dithering of pixel is only needed when converting from an image
 * with more complex data (e.g. colour or gray) to a simple bitmap (e.g. black and white).
 *
 * <p>
 * One should provide a set of pixels when processing to accomplish the acceptable dithered results.
 * The method {@link #isPositionDependent()} provides that the dither algorithm is dependent on a local set
 * of pixels for consistent result (e.g. Floyd-Steinberg dithering).
 * </p>
 *
 */
public interface IPixelDither {

    /**
     * Dithers a pixel value, can be color or greyscale.
     *
     * @param x X position of pixel. Note that the pixel sample should progress sequencially in horizontal
     *  line from left to right.
     * @param y Y position of pixel. Note that the pixel sample should progress sequencially vertically from
     *  top to bottom, this is important to reduce the line buffer size.
     * @param pixel the sampled pixel.
     * @return Processed pixel value.
     */
    boolean dither(int x, int y, int pixel);

    /**
     * Indicates if this pixel dither depends on position informations (x and y).
     *
     * @return <code>true</code> if it needs position.
     */
    boolean isPositionDependent();

}
