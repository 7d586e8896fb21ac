package de.dorrevia.mtext.tonic.view.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * An immutable pair of x and y coordinates (in millipoints) used for view positions and sizes.
 */
public class Point {

    /** The origin (0, 0). */
    public static final Point ZERO = new Point(0, 0);

    protected final int mX;
    protected final int mY;

    protected Point(int x, int y) {
        mX = x;
        mY = y;
    }

    public static Point valueOf(int x, int y) {
        return x == 0 && y == 0 ? ZERO : new Point(x, y);
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    /**
     * Returns this point moved by the coordinates of the given offset.
     */
    public Point translate(Point offset) {
        return valueOf(mX + offset.mX, mY + offset.mY);
    }

    /**
     * Returns this point moved by the given distances.
     */
    public Point translate(int dx, int dy) {
        return valueOf(mX + dx, mY + dy);
    }

    /**
     * Formats both coordinates in the given unit, joined by the separator, e.g. "2.0cm x 1.5cm".
     */
    public String format(UnitValue.Unit unit, String separator) {
        return UnitValue.fromMpt(mX).toString(unit) + separator + UnitValue.fromMpt(mY).toString(unit);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Point)) {
            return false;
        }
        Point other = (Point) obj;
        return mX == other.mX && mY == other.mY;
    }

    @Override
    public int hashCode() {
        return 31 * mX + mY;
    }

    @Override
    public String toString() {
        return "(" + mX + ", " + mY + ")";
    }
}
