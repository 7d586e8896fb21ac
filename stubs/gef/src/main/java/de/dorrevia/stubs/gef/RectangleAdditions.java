package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/** Added to draw2d's Rectangle: a copy shrunk by the insets. */
public class RectangleAdditions extends Rectangle {

    public Rectangle getShrinked(Insets insets) {
        return getCropped(insets);
    }
}
