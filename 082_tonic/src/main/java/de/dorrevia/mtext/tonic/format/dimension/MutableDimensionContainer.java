/*
 * Holds a mutable position and size, with flags that record whether each part has been written.
 * setPosition and setSize assign values, extendPosition and extendSize add offsets, and all four
 * mark their part as initialized. isDimensionInitialized needs both parts, and getMaxX/getMaxY
 * give the right and bottom edges.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

/**
 * Mutable representation of a {@link DimensionAware} instance.
 *
 */
public class MutableDimensionContainer implements DimensionMutable {

    /**
     * Set by any position or size write; this class never clears them.
     */
    private boolean mPositionInitialized;
    private boolean mSizeInitialized;

    private int mLeft;
    private int mTop;
    private int mWidth;
    private int mHeight;

    @Override
    public void setPosition(int xPos, int yPos) {
        mPositionInitialized = true;
        this.mLeft = xPos;
        this.mTop = yPos;
    }

    @Override
    public void setPosition(Point position) {
        setPosition(position.getX(), position.getY());
    }

    @Override
    public void setSize(int width, int height) {
        mSizeInitialized = true;
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * Adds to the current size, starting from 0 if none was set, and counts as initializing the
     * size.
     */
    public void extendSize(int width, int height) {
        mSizeInitialized = true;
        mWidth += width;
        mHeight += height;
    }

    /**
     * Moves the current position by the given offsets and counts as initializing the position.
     */
    public void extendPosition(int x, int y) {
        mPositionInitialized = true;
        mLeft += x;
        mTop += y;
    }

    @Override
    public boolean isDimensionInitialized() {
        return mSizeInitialized && mPositionInitialized;
    }

    public boolean isPositionInitialized() {
        return mPositionInitialized;
    }

    public boolean isSizeInitialized() {
        return mSizeInitialized;
    }

    @Override
    public int getLeft() {
        return mLeft;
    }

    @Override
    public int getTop() {
        return mTop;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getMaxX() {
        // Right edge: left 100 and width 50 give 150.
        return mLeft + mWidth;
    }

    @Override
    public int getMaxY() {
        return mTop + mHeight;
    }
}
