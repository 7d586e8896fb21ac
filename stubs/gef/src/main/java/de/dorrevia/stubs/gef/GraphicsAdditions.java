package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.Graphics;

/**
 * Added to draw2d's Graphics: the line width as a float (rounded to the int width that 3.2 draws
 * with) and the switch to advanced graphics, which plain Graphics ignore.
 */
public abstract class GraphicsAdditions extends Graphics {

    public void setLineWidthFloat(float width) {
        setLineWidth(Math.round(width));
    }

    public void setAdvanced(boolean advanced) {
    }
}
