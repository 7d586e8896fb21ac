/*
 * Holds a background rectangle as two points, position and size, stored as passed and returned by
 * getters.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

public class BackgroundRect {
    private final Point mPosition;
    private final Point mSize;

    public BackgroundRect(Point position, Point size) {
        mPosition = position;
        mSize = size;
    }

    public Point getPosition() {
        return mPosition;
    }

    public Point getSize() {
        return mSize;
    }
}
