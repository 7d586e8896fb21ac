package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/** Added to draw2d's Rectangle: a copy shrunk by the insets, the width and height getters. */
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
}
