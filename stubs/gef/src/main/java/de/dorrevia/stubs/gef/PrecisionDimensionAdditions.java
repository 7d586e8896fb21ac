package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.PrecisionDimension;

/**
 * Added to draw2d's PrecisionDimension: its precise width and height, with setters that also
 * update the int size.
 */
public class PrecisionDimensionAdditions extends PrecisionDimension {

    PrecisionDimensionAdditions() {
        super(0, 0);
    }

    public double preciseWidth() {
        return preciseWidth;
    }

    public double preciseHeight() {
        return preciseHeight;
    }

    /** Sets the precise width (and the int width from it) and returns this dimension. */
    public PrecisionDimension setPreciseWidth(double width) {
        preciseWidth = width;
        updateInts();
        return this;
    }

    /** Sets the precise height (and the int height from it) and returns this dimension. */
    public PrecisionDimension setPreciseHeight(double height) {
        preciseHeight = height;
        updateInts();
        return this;
    }
}
