package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScaledGraphics;

/** Added to draw2d's ScaledGraphics: advanced graphics are switched on the graphics it paints on. */
public class ScaledGraphicsAdditions extends ScaledGraphics {

    /** the served class's graphics */
    private Graphics graphics;

    ScaledGraphicsAdditions(Graphics graphics) {
        super(graphics);
    }

    public void setAdvanced(boolean advanced) {
        ((GraphicsAdditions) (Object) graphics).setAdvanced(advanced);
    }
}
