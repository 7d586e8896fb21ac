/*
 * A mutable rectangle of left, top, width and height that tracks separately whether the position
 * and the size have been set. The absolute setters and the relative extend methods each mark their
 * part as initialized, and the dimension counts as initialized only when both parts are.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class MutableDimensionContainer implements DimensionMutable {

	 private boolean mPositionInitialized;

	 private boolean mSizeInitialized;

	 private int mLeft;

	 private int mTop;

	 private int mWidth;

	 private int mHeight;

	@Override
	public void setPosition(int xPos, int yPos) {
		mPositionInitialized = true;
		mLeft = xPos;
		mTop = yPos;
	}

	@Override
	public void setPosition(Point position) {
		setPosition(position.getX(), position.getY());
	}

	@Override
	public void setSize(int width, int height) {
		mSizeInitialized = true;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Adds to the current size; called before setSize, it grows from 0 and still marks the size as
	 * initialized.
	 */
	public void extendSize(int width, int height) {
		mSizeInitialized = true;
		mWidth += width;
		mHeight += height;
	}

	public void extendPosition(int x, int y) {
		mPositionInitialized = true;
		mLeft += x;
		mTop += y;
	}

	@Override
    public boolean isDimensionInitialized() {
		if (mSizeInitialized && mPositionInitialized) {
			return true;
		} else {
			return false;
		}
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

	/**
	 * Right edge, e.g. left 100 and width 50 give 150.
	 */
	@Override
    public int getMaxX() {
		return mLeft + mWidth;
	}

	@Override
    public int getMaxY() {
		return mTop + mHeight;
	}

}
