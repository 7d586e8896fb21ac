package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.Point;

/** Added to draw2d's Point: the coordinates as doubles. */
public class PointAdditions extends Point {

    public double preciseX() {
        return x;
    }

    public double preciseY() {
        return y;
    }
}
