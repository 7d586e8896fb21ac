/*
 * Holds a layout position and an allowed width and height. A nested subclass enlarges the allowed
 * size by whatever a second SizeAware reports at each query. When the allowed size grows, the
 * stored Point is replaced with a new one from Point.valueOf.
 */
package de.dorrevia.mtext.tonic.format.dimension;

import de.dorrevia.mtext.tonic.view.proptypes.Point;

public class DimensionsContainer implements SizeAware {

	private Point mPosition;
	private Point mAllowedSize;
	
	
	public DimensionsContainer(Point position, Point allowedSize) {
		mPosition = position;
		mAllowedSize = allowedSize;
	}
	
	public DimensionsContainer(Point position, int allowedWidth, int allowedHeight) {
		this(position, Point.valueOf(allowedWidth, allowedHeight));
	}

	public void setPosition(Point position) {
		mPosition = position;
	}
	
	public Point getPosition() {
		return mPosition;
	}

	@Override
	public Point getSize() {
		return mAllowedSize;
	}
	
	public int getAllowedHeight() {
		return mAllowedSize.getY();
	}
	
	/**
	 * Accumulates onto the current size: allowed 200x100 plus (20, -10) becomes 220x90, so
	 * negative arguments shrink it.
	 */
	public void addAllowedSize(int width, int height) {
		mAllowedSize = Point.valueOf(
				mAllowedSize.getX() + width,
				mAllowedSize.getY() + height);
	}
	
	
	
	public void setAllowedSize(Point value) {
		mAllowedSize = value;
	}

	public int getAllowedWidth() {
		return mAllowedSize.getX();
	}

	
	@Override
	public String toString() {
		return "DimensionsContainer [mPosition=" + mPosition
				+ ", mAllowedSize=" + mAllowedSize + "]";
	}





	/**
	 * Adds the wrapped SizeAware's current size on every read, so results follow that object as it
	 * changes while the stored base size stays as given.
	 */
	public static class DecoratedDimensionsContainer extends DimensionsContainer {
		
		private final SizeAware mSizeAware;
		
		
		public DecoratedDimensionsContainer(Point position, Point basicSize,
				SizeAware sizeAware) {
			super(position, basicSize);
			mSizeAware = sizeAware;
		}

		@Override
		public int getAllowedHeight() {
			int result = super.getAllowedHeight();
			result += mSizeAware.getSize().getY();
			return result;
		}
		
		@Override
		public int getAllowedWidth() {
			int result = super.getAllowedWidth();
			result += mSizeAware.getSize().getX();
			return result;
		}

		@Override
		public Point getSize() {
			Point size1 = super.getSize();
			Point size2 = mSizeAware.getSize();
			
			// Component-wise sum that matches getAllowedWidth and getAllowedHeight: a base of
			// 100x50 with a wrapped size of 30x10 yields 130x60.
			return Point.valueOf(size1.getX() + size2.getX(), size1.getY() + size2.getY());
		}
		
		
	}
	
}
