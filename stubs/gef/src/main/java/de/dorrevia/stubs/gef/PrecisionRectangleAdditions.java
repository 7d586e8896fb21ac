package de.dorrevia.stubs.gef;

import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Added to draw2d's PrecisionRectangle (a final class, so the additions extend its superclass and
 * reach it through self()): the constructor from precise bounds, the precise bounds as getters,
 * and setters of the precise location and size (together or one value at a time), which also
 * update the int bounds.
 */
public class PrecisionRectangleAdditions extends Rectangle {

    public PrecisionRectangleAdditions(double x, double y, double width, double height) {
        PrecisionRectangle self = self();
        self.preciseX = x;
        self.preciseY = y;
        self.preciseWidth = width;
        self.preciseHeight = height;
        self.updateInts();
    }

    private PrecisionRectangle self() {
        return (PrecisionRectangle) (Object) this;
    }

    public double preciseX() {
        return self().preciseX;
    }

    public double preciseY() {
        return self().preciseY;
    }

    public double preciseWidth() {
        return self().preciseWidth;
    }

    public double preciseHeight() {
        return self().preciseHeight;
    }

    /** Sets the precise location (and the int location from it) and returns this rectangle. */
    public PrecisionRectangle setPreciseLocation(double x, double y) {
        PrecisionRectangle self = self();
        self.preciseX = x;
        self.preciseY = y;
        self.updateInts();
        return self;
    }

    /** Sets the precise size (and the int size from it) and returns this rectangle. */
    public PrecisionRectangle setPreciseSize(double width, double height) {
        PrecisionRectangle self = self();
        self.preciseWidth = width;
        self.preciseHeight = height;
        self.updateInts();
        return self;
    }

    /** Sets the precise x (and the int bounds from it) and returns this rectangle. */
    public PrecisionRectangle setPreciseX(double x) {
        PrecisionRectangle self = self();
        self.preciseX = x;
        self.updateInts();
        return self;
    }

    /** Sets the precise y (and the int bounds from it) and returns this rectangle. */
    public PrecisionRectangle setPreciseY(double y) {
        PrecisionRectangle self = self();
        self.preciseY = y;
        self.updateInts();
        return self;
    }

    /** Sets the precise width (and the int bounds from it) and returns this rectangle. */
    public PrecisionRectangle setPreciseWidth(double width) {
        PrecisionRectangle self = self();
        self.preciseWidth = width;
        self.updateInts();
        return self;
    }

    /** Sets the precise height (and the int bounds from it) and returns this rectangle. */
    public PrecisionRectangle setPreciseHeight(double height) {
        PrecisionRectangle self = self();
        self.preciseHeight = height;
        self.updateInts();
        return self;
    }
}
