package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.Graphics;
import org.eclipse.swt.SWT;

/**
 * Added to draw2d's Graphics: the line width as a float (rounded to the int width that 3.2 draws
 * with), the switch to advanced graphics, which plain Graphics ignore, and the line dash as
 * floats, rounded to the int dash that 3.2 draws with.
 */
public abstract class GraphicsAdditions extends Graphics {

    public void setLineWidthFloat(float width) {
        setLineWidth(Math.round(width));
    }

    public void setAdvanced(boolean advanced) {
    }

    /**
     * Sets a custom dash pattern (lengths of dashes and gaps, each greater than 0) and the line
     * style Graphics.LINE_CUSTOM; null sets solid lines.
     */
    public void setLineDash(float[] dash) {
        if (dash == null) {
            setLineDash((int[]) null);
            return;
        }
        int[] lengths = new int[dash.length];
        for (int i = 0; i < dash.length; i++) {
            if (!(dash[i] > 0)) {
                SWT.error(SWT.ERROR_INVALID_ARGUMENT);
            }
            lengths[i] = Math.max(1, Math.round(dash[i]));
        }
        setLineDash(lengths);
    }
}
