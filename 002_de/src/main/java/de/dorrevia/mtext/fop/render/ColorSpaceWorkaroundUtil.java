/*
 * Turns an AWT color whose color space is DeviceN into the matching color in that space's
 * alternate color space; any other paint, or a failed tint evaluation, comes back unchanged.
 */
package de.dorrevia.mtext.fop.render;

import de.dorrevia.pdfbox.pdmodel.graphics.color.ColorSpaceDeviceN;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;

public class ColorSpaceWorkaroundUtil {

	private ColorSpaceWorkaroundUtil() {

	}

	public static Paint tryConvertDeviceNToAlternate(Paint paint) {
		if (!(paint instanceof Color)) return paint;
		Color color = (Color) paint;
		if (!(color.getColorSpace() instanceof ColorSpaceDeviceN)) return paint;
		ColorSpaceDeviceN colorSpaceDeviceN = (ColorSpaceDeviceN) color.getColorSpace();
		// getComponents(null) returns the color components with alpha appended, so the last entry
		// is the alpha given to the new color.
		float[] tintValue = color.getComponents(null);
		try {
			float[] colorComponents = colorSpaceDeviceN.evaluateTintValue(tintValue);
			Color altColor = new java.awt.Color(colorSpaceDeviceN.getAlternateColorSpace(), colorComponents, tintValue[tintValue.length - 1]);
			return altColor;
		} catch (IOException e) {
			return paint;
		}
	}
}
