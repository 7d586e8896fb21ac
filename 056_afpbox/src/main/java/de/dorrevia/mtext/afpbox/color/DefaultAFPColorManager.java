package de.dorrevia.mtext.afpbox.color;

import de.dorrevia.mtext.afpbox.color.awt.CIELabColorSpace;
import de.dorrevia.mtext.afpbox.color.awt.YCCColorSpace;

import java.awt.color.ColorSpace;

/**
 * AFP color manager that returns default implementations of AWT color spaces by given AFP color
 * space.
 * <ul>
 * <li><i>RGB</i>: AWT's sRGB color space.</li>
 * <li><i>CMYK</i>: AFPBox specific color space with same name.</li>
 * <li><i>CIELAB:</i> AFPBox specific color space with same name.</li>
 * <li><i>YCbCr:</i> AFPBox specific color space with same name.</li>
 * <li><i>YCrCb:</i> AFPBox specific color space with same name.</li>
 * </ul>
 * Other color spaces are not mapped.
 */
public final class DefaultAFPColorManager implements AFPColorManager {

    /**
     * Singleton; the constructor is private.
     */
    public static final AFPColorManager INSTANCE = new DefaultAFPColorManager();

    /**
     * Shared instances, so every call returns the same color space objects.
     */
    private static final ColorSpace CS_RGB = ColorSpace.getInstance( ColorSpace.CS_sRGB );
    private static final ColorSpace CS_CMYK = AFPCMYKColorSpace.INSTANCE;


    private DefaultAFPColorManager() {

        super();
    }

    /**
     * HIGHLIGHT, STANDARD_OCA and any other space yield null. AFPProcessColor turns null into an
     * AFPAssortedException, so its highlight and OCA paths never ask for their own space.
     */
    @Override
    public ColorSpace getAWTColorSpace(AFPColorSpace afpColorSpace) {

        // Return null for any color space for which no AWT ColorSpace is assigned:
        switch( afpColorSpace ) {
        case RGB:
            return CS_RGB;
        case YCrCb:
            return YCCColorSpace.YCrCb;
        case CMYK:
            return CS_CMYK;
            // Highlight color space cannot be mapped to an AWT color space despite the dynamically
            // assembled color is RGB.
            // Standard OCA color space cannot be mapped to a fixed AWT color space.
        case CIELAB:
            return CIELabColorSpace.INSTANCE;
        case YCbCr:
            return YCCColorSpace.YCbCr;
        default:
            return null;
        }
    }
}
