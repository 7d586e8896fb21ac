package de.dorrevia.mtext.tonic.view.proptypes;

/**
 * A mutable rectangle of int coordinates. As the border widths view property, x, y, width and
 * height hold the left, top, right and bottom widths, with -1 for a side that is not set.
 */
public class Rectangle {
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    public Rectangle(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
        mX = x;
    }

    public int getY() {
        return mY;
    }

    public void setY(int y) {
        mY = y;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getMinX() {
        return mX;
    }

    public int getMaxX() {
        return mX + mWidth;
    }

    public int getMinY() {
        return mY;
    }

    public int getMaxY() {
        return mY + mHeight;
    }
}
