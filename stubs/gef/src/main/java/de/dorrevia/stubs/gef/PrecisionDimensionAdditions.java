package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.PrecisionDimension;

/** Added to draw2d's PrecisionDimension: its precise width and height. */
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
}
