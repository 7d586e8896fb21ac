package de.dorrevia.mtext.afpbox.color;

import de.dorrevia.mtext.afpbox.color.awt.CIELabColorSpace;
import de.dorrevia.mtext.afpbox.color.awt.YCCColorSpace;

import java.awt.color.ColorSpace;

/**
 * Default implementation of {@link AFPColorManager}.
 * <p>
 * This implementation delivers the usual AWT color spaces, {@link ColorSpace#CS_sRGB} for RGB,
 * {@link AFPCMYKColorSpace} for CMYK, a built-in {@link CIELabColorSpace} for CIE LAB and the
 * built-in {@link YCCColorSpace YCC color spaces} for YCbCr and YCrCb. Other AFP color spaces
 * are mapped to {@code null}.
 * <p>
 * This object is stateless and therefore thread safe.
 */
public final class DefaultAFPColorManager implements AFPColorManager
{
    /**
     * Shared instance.
     */
    public static final AFPColorManager INSTANCE = new DefaultAFPColorManager();

    /**
     * Looked up once, so every RGB request returns the same ColorSpace object.
     */
    private static final ColorSpace CS_RGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    private static final ColorSpace CS_CMYK = AFPCMYKColorSpace.INSTANCE;

    /**
     * Creates the sole instance.
     */
    private DefaultAFPColorManager()
    {
    }

    @Override
    public ColorSpace getAWTColorSpace(AFPColorSpace afpColorSpace)
    {
        // A null afpColorSpace makes this enum switch throw NullPointerException, so null never
        // reaches the default branch.
        switch (afpColorSpace)
        {
            case RGB:
                return CS_RGB;
            case YCrCb:
                return YCCColorSpace.YCrCb;
            case CMYK:
                return CS_CMYK;
            case CIELAB:
                return CIELabColorSpace.INSTANCE;
            case YCbCr:
                return YCCColorSpace.YCbCr;
            // Every AFP color space not listed above has no AWT equivalent here, and callers get
            // null.
            default:
                return null;
        }
    }

}
