/*
 * Turns a device colour and brush style into an AWT Paint: brush style 1 gives the plain colour,
 * style 0 gives null so nothing is filled, and every other style gives a hatch pattern painted
 * over the rectangle x, y, w, h. The public size constants give one pattern tile's edge in twips,
 * worked out from the screen resolution.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Constants;

import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Toolkit;

public class SwingGraphicsPaintFactory {

	private static final int PATTERN_SIZE_X = 10;
	private static final int PATTERN_SIZE_Y = 10;
	private static final int DEFAULT_PPI = 96;
	
    /**
     * In a headless environment the Toolkit has no screen to ask, so 96 PPI is used instead of
     * querying the resolution.
     */
    private static final int PATTERN_DPI_X = GraphicsEnvironment.isHeadless() ?
    		DEFAULT_PPI : Toolkit.getDefaultToolkit().getScreenResolution();

    private static final int PATTERN_DPI_Y = PATTERN_DPI_X;
    
    /**
     * The tile is 10 pixels wide, so its width in inches is 10 divided by the resolution. At 96
     * PPI that is 10/96 ≈ 0.104 inch, which is then converted to twips.
     */
    public static final double PATTERN_SIZE_X_IN_TWIPS = Constants.inchToTwips((double)PATTERN_SIZE_X / PATTERN_DPI_X);
    public static final double PATTERN_SIZE_Y_IN_TWIPS = Constants.inchToTwips((double)PATTERN_SIZE_Y / PATTERN_DPI_Y);

	public static Paint createPaint(double x, double y, Color cl, BrushStyle brushStyle, double w, double h) {
		java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor(cl);
		// style 1: solid fill
		if (brushStyle.getStyle() == 1) {
			return awtColor;
		}
		// style 0: no fill
		if (brushStyle.getStyle() == 0) {
			return null;
		}

		// The pattern is given the shape's origin and size so the hatching lines up with the area
		// being filled.
		return new HatchPatternPaint(brushStyle, 0.1f, awtColor, x, y, w, h);
	}
}
