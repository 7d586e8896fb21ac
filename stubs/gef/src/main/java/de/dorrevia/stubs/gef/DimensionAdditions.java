package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.Dimension;

/** Added to draw2d's Dimension: width and height as doubles, their getters and setters. */
public class DimensionAdditions extends Dimension {

    public double preciseWidth() {
        return width;
    }

    public double preciseHeight() {
        return height;
    }

    public int width() {
        return width;
    }

    /** Sets the width and returns this dimension. */
    public Dimension setWidth(int width) {
        this.width = width;
        return this;
    }

    public int height() {
        return height;
    }

    /** Sets the height and returns this dimension. */
    public Dimension setHeight(int height) {
        this.height = height;
        return this;
    }
}
