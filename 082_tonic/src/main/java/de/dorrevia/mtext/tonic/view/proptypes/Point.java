package de.dorrevia.mtext.tonic.view.proptypes;

/**
 * An immutable pair of x and y coordinates (in millipoints) used for view positions and sizes.
 */
public final class Point {

    /** The origin (0, 0). */
    public static final Point ZERO = new Point(0, 0);

    private final int mX;
    private final int mY;

    private Point(int x, int y) {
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
