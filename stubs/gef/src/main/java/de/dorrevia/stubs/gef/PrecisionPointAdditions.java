package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/** Added to draw2d's PrecisionPoint: its precise coordinates, their getters and setters. */
public class PrecisionPointAdditions extends PrecisionPoint {

    PrecisionPointAdditions() {
        super(0, 0);
    }

    public double preciseX() {
        return preciseX;
    }

    public double preciseY() {
        return preciseY;
    }

    /** Sets the precise x (and the int x from it) and returns this point. */
    public PrecisionPoint setPreciseX(double x) {
        preciseX = x;
        updateInts();
        return this;
    }

    /** Sets the precise y (and the int y from it) and returns this point. */
    public PrecisionPoint setPreciseY(double y) {
        preciseY = y;
        updateInts();
        return this;
    }
}
