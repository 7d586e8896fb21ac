package org.apache.fop.render.afp;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

import org.apache.xmlgraphics.java2d.color.DeviceCMYKColorSpace;

import org.apache.fop.afp.ColorConversionType;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: the color management of an AFP document: the target color profile
 * (embedded as a CMR and/or referenced), how colors are converted to it, and the CMYK black
 * correction. The painting state converts each color that it is given with it.
 */
public class AFPColorManager {

    private ICC_Profile targetProfile;

    private ICC_ColorSpace targetColorSpace;

    private boolean embedded;

    private boolean referenced;

    private boolean cmykBlackCorrection;

    private ColorConversionType conversion = ColorConversionType.PROFILE;

    /**
     * Sets the target color profile.
     * @param profile the profile, or null for none
     * @param embedded whether the profile is embedded in the document (as a CMR)
     * @param referenced whether the document refers to the profile (by its CMR name)
     */
    public void setProfile(ICC_Profile profile, boolean embedded, boolean referenced) {
        this.targetProfile = profile;
        this.targetColorSpace = profile != null ? new ICC_ColorSpace(profile) : null;
        this.embedded = embedded;
        this.referenced = referenced;
    }

    /** @return the target color profile, or null */
    public ICC_Profile getTargetProfile() {
        return targetProfile;
    }

    /** @return the color space of the target color profile, or null */
    public ICC_ColorSpace getTargetColorSpace() {
        return targetColorSpace;
    }

    /** @return whether the profile is embedded in the document */
    public boolean isEmbedded() {
        return embedded;
    }

    /** @return whether the document refers to the profile */
    public boolean isReferenced() {
        return referenced;
    }

    /** @param enabled whether pure black is made pure K when converted to CMYK */
    public void setCMYKBlackCorrection(boolean enabled) {
        this.cmykBlackCorrection = enabled;
    }

    /** @param conversion how colors are converted */
    public void setConversion(ColorConversionType conversion) {
        this.conversion = conversion;
    }

    /** @return how colors are converted */
    public ColorConversionType getConversion() {
        return conversion;
    }

    /**
     * Converts a color of the document for the output: through the target profile
     * ({@link ColorConversionType#PROFILE}, if one is set and the color is not yet in its color
     * space), to device CMYK ({@link ColorConversionType#DEVICE}) or not at all.
     * @param color the color (may be null)
     * @return the converted color
     */
    public Color convert(Color color) {
        if (color == null || conversion == ColorConversionType.NONE) {
            return color;
        }
        ColorSpace source = color.getColorSpace();
        if (conversion == ColorConversionType.PROFILE) {
            if (targetColorSpace == null || source == targetColorSpace) {
                return color;
            }
            float[] components = targetColorSpace.fromRGB(color.getRGBColorComponents(null));
            if (cmykBlackCorrection && targetColorSpace.getType() == ColorSpace.TYPE_CMYK
                    && isBlack(color)) {
                components = new float[] {0f, 0f, 0f, 1f};
            }
            return new Color(targetColorSpace, components, color.getAlpha() / 255f);
        }
        // DEVICE
        if (source.getType() == ColorSpace.TYPE_CMYK) {
            return color;
        }
        float[] rgb = color.getRGBColorComponents(null);
        float k = 1f - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        float[] cmyk = new float[4];
        if (k < 1f) {
            for (int i = 0; i < 3; i++) {
                cmyk[i] = (1f - rgb[i] - k) / (1f - k);
            }
        }
        cmyk[3] = k;
        return DeviceCMYKColorSpace.createCMYKColor(cmyk);
    }

    private static boolean isBlack(Color color) {
        return (color.getRGB() & 0xFFFFFF) == 0;
    }
}
