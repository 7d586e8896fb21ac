package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.Dimension;

/** Added to draw2d's Dimension: width and height as doubles. */
public class DimensionAdditions extends Dimension {

    public double preciseWidth() {
        return width;
    }

    public double preciseHeight() {
        return height;
    }
}
