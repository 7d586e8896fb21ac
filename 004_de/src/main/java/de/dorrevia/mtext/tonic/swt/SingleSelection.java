/*
 * Value object for one selection rectangle: the view, its absolute position, a correction value
 * and the start, width and height.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Objects;

public class SingleSelection {
	private ParentedView mView;
	private Point mAbsoluteViewPosition;
	private int mXPositionCorrectionMpt;
	private int mStartPositionPx;
	private int mWidthPx;
	private int mHeightPx;

	public SingleSelection(ParentedView view, Point absoluteViewPosition, int xPositionCorrectionMpt,
			int startPositionPx, int widthPx, int heightPx) {
		mView = view;
		mAbsoluteViewPosition = absoluteViewPosition;
		mXPositionCorrectionMpt = xPositionCorrectionMpt;
		mStartPositionPx = startPositionPx;
		mWidthPx = widthPx;
		mHeightPx = heightPx;
	}
	
	public ParentedView getView() {
		return mView;
	}
	
	public void setView(ParentedView view) {
		mView = view;
	}

	public Point getAbsoluteViewPosition() {
		return mAbsoluteViewPosition;
	}

	public int getXPositionCorrection() {
		return mXPositionCorrectionMpt;
	}

	public int getStartPosition() {
		return mStartPositionPx;
	}

	public int getWidth() {
		return mWidthPx;
	}

	public int getHeight() {
		return mHeightPx;
	}

	/**
	 * Answers true for every instance of this class.
	 */
	public boolean isTextSelection() {
		return true;
	}

	@Override
	public int hashCode() {
		// Leaves out the absolute view position, the same as equals does.
		return Objects.hash(mHeightPx, mStartPositionPx, mView, mWidthPx, mXPositionCorrectionMpt);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SingleSelection other = (SingleSelection) obj;
		// The view is compared by reference identity and the absolute view position is ignored, so
		// two selections that differ only in position are equal.
		if (mHeightPx != other.mHeightPx || mStartPositionPx != other.mStartPositionPx || mView != other.mView
				|| mWidthPx != other.mWidthPx || mXPositionCorrectionMpt != other.mXPositionCorrectionMpt)
			return false;
		return true;
	}

	
	
}
