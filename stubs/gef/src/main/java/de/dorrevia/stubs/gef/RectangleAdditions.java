package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Added to draw2d's Rectangle: a copy shrunk by the insets, the location and size getters, and
 * the location and size as doubles (PrecisionRectangle overrides these with its precise values).
 */
public class RectangleAdditions extends Rectangle {

    public Rectangle getShrinked(Insets insets) {
        return getCropped(insets);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public double preciseX() {
        return x;
    }

    public double preciseY() {
        return y;
    }

    public double preciseWidth() {
        return width;
    }

    public double preciseHeight() {
        return height;
    }
}
