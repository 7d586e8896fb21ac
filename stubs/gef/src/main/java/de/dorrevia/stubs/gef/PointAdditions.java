package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.Point;

/** Added to draw2d's Point: the coordinates as doubles, the coordinate getters and the x setter. */
public class PointAdditions extends Point {

    public double preciseX() {
        return x;
    }

    public double preciseY() {
        return y;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    /** Sets x and returns this point. */
    public Point setX(int x) {
        this.x = x;
        return this;
    }
}
