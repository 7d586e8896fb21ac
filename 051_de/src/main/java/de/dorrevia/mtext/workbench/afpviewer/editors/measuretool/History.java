/*
 * Records measure-tool clicks and drags as Position entries in inches, each numbered from a
 * running counter, and renders them newest-first as a StyledString in the current unit. Entries go
 * into a SizedStack that drops its oldest element once a cap is passed; a cap of zero or less
 * means no limit. getFormattedHistory rebuilds the whole text on every call and widens
 * mMaxRowLength as it goes. clear resets the entries, the counter, the width and the text
 * together.
 */
package de.dorrevia.mtext.workbench.afpviewer.editors.measuretool;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue.Unit;
import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Stack;

import org.eclipse.jface.viewers.StyledString;

/**
 * Manages a short history of clicks/measurements in the model coordinate system
 * (inches) and provides them as formatted text in the chosen unit.
 */
public class History {
	
	public static class Position {

		public final Point2D.Double mPoint;
		
		public final Rectangle2D.Double mRectangle;

		public final int mPageNumber;
		
		public final int mIndex;
		
		/**
		 * A null endPosition makes a point entry; otherwise the corners are normalized so width
		 * and height are never negative, e.g. start (3,1) and end (1,4) give x=1, y=1, 2 x 3.
		 * Exactly one of mPoint and mRectangle is non-null.
		 */
		protected Position(Point2D.Double startPosition, Point2D.Double endPosition, int pageNumber, int index) {
			mPageNumber = pageNumber;
			mIndex = index;
			if (endPosition == null) {
				mPoint = startPosition;
				mRectangle = null;
			} else {
				mPoint = null;
				double x1 = Math.min(startPosition.x, endPosition.x);
				double y1 = Math.min(startPosition.y, endPosition.y);
				double x2 = Math.max(endPosition.x, startPosition.x);
				double y2 = Math.max(endPosition.y, startPosition.y);
				mRectangle = new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
			}
		}

	}
	
	@SuppressWarnings("serial")
	public static class SizedStack<T> extends Stack<T> {

		private int mMaxSize;

		public SizedStack(int maxSize) {
			mMaxSize = maxSize;
		}
		
		@Override
		public T push(T object) {
			T result = super.push(object);
			removeOverLimit();
			return result;
		}

		/**
		 * Index 0 is the bottom of the stack and holds the oldest entry, so with a cap of 5 a
		 * sixth push drops the first one pushed. A max size of zero or less disables trimming
		 * entirely.
		 */
		public void removeOverLimit() {
			while (mMaxSize > 0 && size() > mMaxSize) {
				remove(0);
			}
		}

		public void setMaxSize(int maxSize) {
			mMaxSize = maxSize;
			removeOverLimit();
		}

	}

	private final SizedStack<Position> mHistory;
	
	/**
	 * Next entry number; it keeps counting when the cap trims old entries, so shown numbers only
	 * restart after clear.
	 */
	private int mIndex = 0;
	
	/** Last formatted text */
	private StyledString mFormattedText;
	
	/** Maximum row length in characters */
	private int mMaxRowLength = 0;

	private final StyleHelper mStyleHelper = new StyleHelper();

	private Unit mUnit = AFPViewerPlugin.getPreferences().getDefaultUnit();
	
	public History(int historySize) {
		mHistory = new SizedStack<>(historySize);
	}

	public void setHistorySize(int historySize) {
		mHistory.setMaxSize(historySize);
	}

	public int getLineCount() {
		return mHistory.size();
	}

	public void clear() {
		mHistory.clear();
		mIndex = 0;
		mMaxRowLength = 0;
		mFormattedText = null;
	}

	public void addPoint(Point2D.Double inchPosition, int pageNumber) {
		mHistory.push(new Position(inchPosition, null, pageNumber, mIndex++));
		mFormattedText = null;
	}
	
	public void addRectangle(Point2D.Double start, Point2D.Double end, int pageNumber) {
		mHistory.push(new Position(start, end, pageNumber, mIndex++));
		mFormattedText = null;
	}

	public StyledString getFormattedHistory() {
		mFormattedText = new StyledString();
		// Field width is the digit count of the counter, e.g. after ten additions mIndex is 10,
		// giving "#%2d", so "# 1" through "#10" line up.
		int maxDigits = Integer.toString(mIndex).length();
		// Walks from the top of the stack down so the newest entry comes first; only that row (i
		// == size) gets no styler, all older rows are gray.
		for (int i = mHistory.size(); i > 0; i--) {
			Position position = mHistory.get(i - 1);
			StyledString.Styler styler = i == mHistory.size() ? null : mStyleHelper.mStylerGray;
			if (position.mRectangle != null) {
				String rectangleText = formatRectangle(maxDigits, position);
				updateMaxRowLength(rectangleText);
				mFormattedText.append(rectangleText, styler);
			} else {
				String pointText = formatPoint(maxDigits, position);
				updateMaxRowLength(pointText);
				mFormattedText.append(pointText, styler);
			}
		}
		return mFormattedText;
	}

	private void updateMaxRowLength(final String coordinateText) {
		// The width only grows; rows that were wider earlier, or in another unit, still count
		// until clear resets it.
		mMaxRowLength = coordinateText.length() > mMaxRowLength ? coordinateText.length() : mMaxRowLength;
	}

	public int getMaxRowLength() {
		return mMaxRowLength;
	}
	
	/**
	 * Conversion happens at format time, so a setUnit call changes every row on the next
	 * getFormattedHistory.
	 */
	private String convertFromInch(double inchPosition) {
		return new UnitValue(inchPosition, Unit.INCH).toString(mUnit);
	}

	private String formatPoint(int maxDigits, Position position) {
		// Index and page are printed 1-based, and each row ends with the platform line separator
		// from %n.
		String format = "#%" + maxDigits + "d: %s %d: %s [%s, %s]%n";
		return String.format(format,
				position.mIndex + 1,
				Messages.getString("AFPViewer.MeasureTool.Page"),
				position.mPageNumber + 1,
				Messages.getString("AFPViewer.MeasureTool.Point"),
				convertFromInch(position.mPoint.x),
				convertFromInch(position.mPoint.y));
	}

	private String formatRectangle(int maxDigits, Position position) {
		String format = "#%" + maxDigits + "d: %s %d: %s [%s, %s, %s x %s]%n";
		return String.format(format,
				position.mIndex + 1,
				Messages.getString("AFPViewer.MeasureTool.Page"),
				position.mPageNumber + 1,
				Messages.getString("AFPViewer.MeasureTool.Rectangle"),
				convertFromInch(position.mRectangle.x),
				convertFromInch(position.mRectangle.y),
				convertFromInch(position.mRectangle.width),
				convertFromInch(position.mRectangle.height));
	}

	public void setUnit(Unit unit) {
		mUnit = unit;
	}

	public Unit getUnits() {
		return mUnit;
	}

}
