package de.dorrevia.mtext.tonic.dom.style.proptypes;

import org.apache.xmlgraphics.java2d.color.FastApproximateCMYKColorSpace;

/**
 * Approximate conversion of device CMYK colours to RGB for painting on screen, through the
 * approximate CMYK colour space of the graphics library.
 */
public final class ColorSpaceApproximateDeviceCMYK {

    private ColorSpaceApproximateDeviceCMYK() {
    }

    /**
     * @param cmyk the cyan, magenta, yellow and black components in 0..1
     * @return the red, green and blue components in 0..1
     */
    public static float[] toRGB(float[] cmyk) {
        return FastApproximateCMYKColorSpace.INSTANCE.toRGB(cmyk);
    }
}
