package de.dorrevia.mtext.afpbox.color;

import org.apache.xmlgraphics.java2d.color.FastApproximateCMYKColorSpace;

import java.awt.color.ColorSpace;

/**
 * The CMYK color space that AFPBox maps the AFP CMYK color space to: the lookup table based CMYK
 * space of the XML graphics part, shared as one instance.
 */
public final class AFPCMYKColorSpace {

    public static final ColorSpace INSTANCE = FastApproximateCMYKColorSpace.INSTANCE;

    private AFPCMYKColorSpace() {
        // no instances
    }
}
