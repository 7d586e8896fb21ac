package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.PrecisionPoint;

/** Added to draw2d's PrecisionPoint: its precise coordinates. */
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
}
