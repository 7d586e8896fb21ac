/*
 * Swaps device CMYK and grayscale color spaces for substitute spaces and converts colors into
 * them. workaroundColorSpace decides the mapping. workaroundColor uses it to rebuild a Color, and
 * safeGetColorComponents uses it to convert components through RGB. The CMYK substitute is an
 * instance field that can be reassigned, while the gray substitute is a fixed constant.
 */
package org.apache.xmlgraphics.util.workaround;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Objects;

import org.apache.xmlgraphics.java2d.color.DeviceCMYKColorSpace;
import org.apache.xmlgraphics.java2d.color.FastApproximateCMYKColorSpace;
import org.apache.xmlgraphics.ps.ImageEncodingHelper;

/** Helper class for color space workarounds. */
public final class ColorSpaceWorkarounds {

	/** The grayscale color space to use */
	public static final ColorSpace GRAYSCALE_WORKAROUND = ImageEncodingHelper.COLOR_SPACE_GRAY;
	/** The CMYK colorspace to use */
	public ColorSpace mDeviceCMYKWorkaround = FastApproximateCMYKColorSpace.INSTANCE;

	/** Corrects a color definition for color spaces that aren't properly supported. */
	public Color workaroundColor(Color color) {
		ColorSpace origColorSpace = color.getColorSpace();
		ColorSpace mappedColorSpace = workaroundColorSpace(origColorSpace);
		// This is a reference check, so a space that is not remapped, such as sRGB, returns the
		// same Color object without any conversion.
		if (mappedColorSpace == origColorSpace) {
			return color;
		}

		float[] convertedComponents = safeGetColorComponents(color, mappedColorSpace);
		// getAlpha is in the range 0–255, so 255 becomes 1.0 and 128 becomes about 0.502.
		float alphaValue = (float) color.getAlpha() / 255;
		return new Color(mappedColorSpace, convertedComponents, alphaValue);
	}

	public float[] safeGetColorComponents(Color color, ColorSpace dstColorSpace) {
		dstColorSpace = workaroundColorSpace(dstColorSpace);
		ColorSpace srcColorSpace = workaroundColorSpace(color.getColorSpace());

		float[] srcComponents = color.getColorComponents(null);
		// Both spaces are already mapped, and only their types are compared. For example, gray to
		// gray returns the source components unchanged, and no RGB step is taken.
		if (dstColorSpace.getType() == srcColorSpace.getType()) {
			return srcComponents;
		} else {
			float[] rgb = srcColorSpace.toRGB(srcComponents);
			return dstColorSpace.fromRGB(rgb);
		}
	}

	public ColorSpace workaroundColorSpace(ColorSpace colorSpace) {
		if (colorSpace instanceof DeviceCMYKColorSpace) {
			return mDeviceCMYKWorkaround;
		} else if (Objects.equals(((Object) colorSpace).getClass().getSimpleName(), "SimpleCMYKColorSpace")) {
			return mDeviceCMYKWorkaround;
		} else if (colorSpace.getType() == ColorSpace.TYPE_GRAY) {
			return GRAYSCALE_WORKAROUND;
		} else {
			return colorSpace;
		}
	}


}
