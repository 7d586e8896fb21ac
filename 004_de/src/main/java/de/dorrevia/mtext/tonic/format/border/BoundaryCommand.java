/*
 * Turns one side of a box's border into a formatting command that sizes, positions and draws that
 * side as one or more parallel lines. calculateDimensions places a strip of the line width along
 * the chosen side of the dimensions container and caches the head and tail distances along it.
 * getLineSegment, getNthSegmentFor and addSingleSegment derive line segments from that strip, one
 * per line for double, triple and four styles, merging collinear ones into the shared segment
 * store. While this happens, the smallest horizontal border width per side is recorded on the
 * attached view, and execute later clamps unset sides to zero and appends a vector line view,
 * optionally wired to a hyperlink. Intersection nodes at each end are set at most once.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.configuration.BorderBoxContext;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.format.dimension.MutableDimensionContainer;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.VectorLineView;
import de.dorrevia.mtext.tonic.view.ViewCleanup;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.view.proptypes.MultiSegments;
import de.dorrevia.mtext.tonic.view.proptypes.Orientation;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.view.proptypes.Rectangle;
import de.dorrevia.mtext.tonic.view.proptypes.Segments;
import de.dorrevia.mtext.tonic.view.proptypes.SingleSegment;

import java.util.Comparator;

public class BoundaryCommand
extends MutableDimensionContainer
implements Command<BorderBoxContext> {

	/**
	 * Tells which end of the cached line segment lies near an intersection point: HEAD is its
	 * first point, TAIL its second.
	 */
	public enum IntersectionType {
		HEAD, TAIL, OTHER
	}

	private final ParentedView mAttachedTo;
	private Orientation mOrientation;
	private final DimensionsContainer mDimensionsContainer;

	private final LineStyle mLineStyle;
	private final Segments<LineSegment> mLineSegments;
	/**
	 * Cached single line for this side, built lazily by getLineSegment and read directly by
	 * getIntersectionType.
	 */
	private LineSegment mLineSegment;
	private IntersectionNode mHeadNode;
	private IntersectionNode mTailNode;
	/**
	 * Start and end coordinates along the line, refreshed by distanceCalculations after each
	 * calculateDimensions.
	 */
	private int mHeadDistance;
	private int mTailDistance;

	private final boolean mIsHorizontal;
	private boolean mIsPositionUpdateCandidate;
	private final boolean mIsMergable;
	private ContentView mHyperlinkView;

	public BoundaryCommand(ParentedView attachedTo, Orientation orientation,
			LineStyle lineStyle, DimensionsContainer dimensions, boolean isMergable) {
		mAttachedTo = attachedTo;
		mOrientation = orientation;
		mLineStyle = lineStyle;
		mDimensionsContainer = dimensions;
		mIsMergable = isMergable;
		int amount = getLinesAmount();
		// A single-line style gets a SingleSegment store; multi-line styles get an array sized to
		// the line count, e.g. four slots for FOUR.
		mLineSegments = amount == 1 ? new SingleSegment<LineSegment>() :
			new MultiSegments<>(new LineSegment[getLinesAmount()]);
		mIsHorizontal = orientation.isHorizontal();
		// Records the full, unhalved width; setPositionUpdateCandidate later records the halved
		// width.
		updateBorderWidthProperty(getLineWidthInMpt(), lineStyle.getStyle(), false);
	}

	/**
	 * Rebuilds from the pattern's construction arguments only, so segments, cached line and
	 * intersection nodes start empty.
	 */
	public BoundaryCommand(BoundaryCommand pattern) {
		this(pattern.mAttachedTo, pattern.mOrientation,
				pattern.mLineStyle, pattern.mDimensionsContainer, pattern.mIsMergable);
	}

	private boolean isBorderWidthsNeeded() {
		// Border widths are only stored when a background color is set and not drawn through spacing.
		if (mAttachedTo.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR) == null) {
			return false;
		}
		BackgroundThroughSpacing drawThroughSpacing =
				mAttachedTo.getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
		// A null through-spacing setting is treated like NEVER.
		if (drawThroughSpacing != null && drawThroughSpacing != BackgroundThroughSpacing.NEVER) {
			return false;
		}
		return true;
	}

	/**
	 * Keeps, per side, the smallest width seen in a Rectangle on the attached view: x is left, y
	 * top, width right, height bottom, and -1 marks an unset side. Example: width 1000, SOLID,
	 * shiftByHalf true gives overlap true, then 500, then 300.
	 */
	void updateBorderWidthProperty(int width, LineType lineType, boolean shiftByHalf) {
		// Vertical borders are not stored.
		if (mOrientation == Orientation.VERTICAL) {
			return;
		}
		// Borders of content views are not stored.
		if (mAttachedTo instanceof ContentView) {
			return;
		}
		// Overlap is judged on the full width before halving, so the halving never changes whether
		// 200 is subtracted.
		boolean overlap = shouldSlightlyOverlapBorder(width, lineType);
		if (shiftByHalf) {
			width /= 2;
		}
		if (overlap) {
			width = width - 200;
		}
		Rectangle widths = mAttachedTo.getProperty(
			FormatterStyleProperties.BORDER_WIDTHS);
		// The rectangle is only created for a nonzero width on a view that needs it; once it
		// exists, zero widths are also recorded.
		if (widths == null) {
			if (width == 0) {
				return;
			}
			if (!isBorderWidthsNeeded()) {
				return;
			}
			// The -1 sentinels let the first width for each side always win; execute turns any
			// left unset into 0.
			widths = new Rectangle(-1, -1, -1, -1);
			mAttachedTo.setProperty(FormatterStyleProperties.BORDER_WIDTHS, widths);
		}
		switch (mOrientation) {
			case TOP:
				if (widths.getY() < 0 || width < widths.getY()) {
					widths.setY(width);
				}
				break;
			case BOTTOM:
				if (widths.getHeight() < 0 || width < widths.getHeight()) {
					widths.setHeight(width);
				}
				break;
			case LEFT:
				if (widths.getX() < 0 || width < widths.getX()) {
					widths.setX(width);
				}
				break;
			case RIGHT:
				if (widths.getWidth() < 0 || width < widths.getWidth()) {
					widths.setWidth(width);
				}
				break;
		}
	}

	/**
	 * Each threshold is 426 times 2n-1, the divisor getRenderedLineWidth uses for n lines, so
	 * overlap applies once every rendered line exceeds 426, e.g. DOUBLE needs over 1278.
	 */
	private boolean shouldSlightlyOverlapBorder(final int width, final LineType lineType) {
		if (width <= 426) { // max border width dependent shifting
			return false;
		}
		if (lineType == null || lineType == LineType.SOLID) {
			return true;
		}
		switch (lineType) {
		case DOUBLE: return width > 1278;
		case TRIPLE: return width > 2130;
		case FOUR: return width > 2982;
		default: return false;
		}
	}

	public Orientation getOrientation() {
		return mOrientation;
	}

	public void setOrientation(Orientation value) {
		mOrientation = value;
	}

	/**
	 * Builds the line along the strip's top or left edge; BOTTOM and RIGHT are shifted by the full
	 * line width onto the strip's far edge, e.g. a bottom strip at y 5800 with width 200 yields a
	 * line at y 6000.
	 */
	private void prepareLineSegment() {
		int x1 = getLeft();
		int y1 = getTop();
		int x2;
		int y2;
		if (isHorizontal()) {
			x2 = x1 + getWidth();
			y2 = y1;
			if (Orientation.BOTTOM.equals(mOrientation)) {
				int lineWidthInMpt = getLineWidthInMpt();
				y1 += lineWidthInMpt;
				y2 += lineWidthInMpt;
			}
		} else {
			x2 = x1;
			y2 = y1 + getHeight();
			if (Orientation.RIGHT.equals(mOrientation)) {
				int lineWidthInMpt = getLineWidthInMpt();
				x1 += lineWidthInMpt;
				x2 += lineWidthInMpt;
			}
		}
		mLineSegment = new LineSegment(x1, y1, x2, y2, getRenderedLineWidth());
	}

	@Override
	public void execute(BorderBoxContext context) {
		// Inactive attached views produce no vector line and keep their width rectangle unchanged.
		if (mAttachedTo.isActive()) {
			Rectangle widths = mAttachedTo.getProperty(FormatterStyleProperties.BORDER_WIDTHS);
			if (widths != null) {
				if (widths.getX() < 0) {
					widths.setX(0);
				}
				if (widths.getY() < 0) {
					widths.setY(0);
				}
				if (widths.getWidth() < 0) {
					widths.setWidth(0);
				}
				if (widths.getHeight() < 0) {
					widths.setHeight(0);
				}
			}
			// Only sides still at the -1 sentinel are clamped, so recorded widths reach the view
			// unchanged.
			VectorLineView vectorLine = context.getFactory().appendVectorLine(context.getParent(), this);
			// Marks the new line as a hyperlink underline and lets the hyperlink view refer back
			// to it.
			if (mHyperlinkView != null) { // attach hyperlink information
				vectorLine.setProperty(FormatterStyleProperties.HYPERLINK_UNDERLINE, true);
				mHyperlinkView.setProperty(FormatterStyleProperties.HYPERLINK_UNDERLINE_VIEW,
						vectorLine);
			}
			ViewCleanup viewCleanup = mAttachedTo.needCleanupContext();
			if (viewCleanup != null) {
				viewCleanup.addRelatedView(vectorLine);
			}
		}
	}

	/**
	 * NONE, SOLID, a null style and any other type count as one line.
	 */
	public int getLinesAmount() {
		LineType lineType = mLineStyle.getStyle();
		if (lineType != null) {
			switch (lineType) {
			case DOUBLE :
				return 2;
			case TRIPLE :
				return 3;
			case FOUR :
				return 4;
			default:
			}
		}
		return 1;
	}

	// Maps a segment index of a border with otherLinesAmount lines to this border's lines.
	private int correctIndex(int thisLinesAmount, int otherLinesAmount,
			int segmentIndex) {
		// RIGHT and BOTTOM sides count as tail sides, which changes which of this border's lines
		// an index maps to.
		boolean tail = Orientation.RIGHT.equals(mOrientation) || Orientation.BOTTOM.equals(mOrientation);
		if (thisLinesAmount == 1) {
			return 0;
		}
		switch (otherLinesAmount) {
		case 1:
			return tail ? 0 : thisLinesAmount - 1;
		case 2:
			switch (thisLinesAmount) {
			// case 1: covered
			case 3:
				return segmentIndex == 0 ? 0 : 2;
			case 4:
				return segmentIndex == 0 ? 0 : 3;
			default:
				break;
			}
			break;
		case 3:
			switch (thisLinesAmount) {
			// case 1: covered
			case 2:
				switch (segmentIndex) {
				case 0:
					return 0;
				case 1:
					return tail ? 1 : 0;
				case 2:
					return 1;
				}
				break;
			case 4:
				if (tail) {
					return segmentIndex + 1;
				}
				break;
			}
			break;
		case 4:
			switch (thisLinesAmount) {
			// case 1: covered
			case 2:
				if (tail) {
					return segmentIndex == 0 ? 0 : 1;
				}
				// Example with this border at two lines, a four-line neighbour, head side: indexes
				// 0 to 2 map to 0 and only 3 maps to 1.
				return segmentIndex == 3 ? 1 : 0;
			case 3:
				if (tail) {
					return segmentIndex == 0 ? 0 : segmentIndex - 1;
				}
				return segmentIndex == 3 ? 2 : segmentIndex;
			}
			break;
		}
		// Combinations not matched above keep the index, e.g. four lines here, three there, head
		// side.
		return segmentIndex;
	}

	/**
	 * Splits the total width into 2n-1 equal slots of lines and gaps; line i starts 2i slots in
	 * and is offset by half a slot to its centre. Example: width 500, TRIPLE, index 1: slot 100,
	 * offset 50, so 250 from the top or left.
	 */
	public LineSegment getNthSegmentFor(int segmentIndex, int maxLinesAmount) {
		// adjust, in case the line in a more dense context was extended.
		int linesAmount = getLinesAmount();
		// When the caller counts a different number of lines, the index is mapped onto this
		// border's own lines first.
		if (maxLinesAmount != linesAmount) {
			segmentIndex = correctIndex(linesAmount, maxLinesAmount, segmentIndex);
			maxLinesAmount = linesAmount;
		}
		int totalWidth = mLineStyle.getWidth().getMpt();
		segmentIndex *= 2;
		maxLinesAmount *= 2;
		maxLinesAmount--;
		int lineAvailableSpaceWidth = totalWidth / maxLinesAmount;
		int lineOffset = lineAvailableSpaceWidth / 2;
		int x1 = getLeft();
		int y1 = getTop();
		int x2;
		int y2;
		if (isHorizontal()) {
			x2 = x1 + getWidth();
			y2 = y1;
			y1 += lineAvailableSpaceWidth * segmentIndex;
			y2 += lineAvailableSpaceWidth * segmentIndex;
			y1 += lineOffset;
			y2 += lineOffset;
		} else {
			x2 = x1;
			y2 = y1 + getHeight();
			x1 += lineAvailableSpaceWidth * segmentIndex;
			x2 += lineAvailableSpaceWidth * segmentIndex;
			x1 += lineOffset;
			x2 += lineOffset;
		}
		return new LineSegment(x1, y1, x2, y2, getRenderedLineWidth());
	}

	/**
	 * Each of n lines gets one of 2n-1 equal slots, e.g. 500 with DOUBLE gives 166 after integer
	 * division.
	 */
	public int getRenderedLineWidth() {
		int totalWidth = mLineStyle.getWidth().getMpt();
		if (totalWidth <= 0) {
			return 0;
		}
		int linesAmount = getLinesAmount();
		if (linesAmount == 1) {
			return totalWidth;
		}
		return totalWidth / (2 * linesAmount - 1);
	}

	/**
	 * Half a rendered line, e.g. 166 gives 83.
	 */
	public int getSegmentExtensionWidth() {
		return getRenderedLineWidth() / 2;
	}

	/**
	 * Built only once; later position or size changes do not rebuild the cached segment.
	 */
	public LineSegment getLineSegment() {
		if (mLineSegment == null) {
			prepareLineSegment();
		}
		return mLineSegment;
	}

	@Override
	public String toString() {
		return "BoundaryCommand [mOrientation=" + mOrientation + "mPosition=" + getLeft() + ","
				+ getTop() + ", mSize=" + getWidth() + "," + getHeight() + ", mLineSegment="
				+ mLineSegment + ", mLineStyle=" + mLineStyle + "]";
	}

	@Override
	public String getLogInfo() {
		return mOrientation + " border";
	}

	/**
	 * Distances are rounded up before comparing; HEAD is tested first, so a point within range of
	 * both ends counts as HEAD. The segment must already be built via getLineSegment.
	 */
	IntersectionType getIntersectionType(Vector2D intersectionPoint, int maximalDistance) {
		long headDistance = Math.round(Math.ceil(
				mLineSegment.getP1().distance(intersectionPoint)));
		long tailDistance = Math.round(Math.ceil(
				mLineSegment.getP2().distance(intersectionPoint)));
		IntersectionType result;
		if (headDistance <= maximalDistance) {
			result = IntersectionType.HEAD;
		} else if (tailDistance <= maximalDistance) {
			result = IntersectionType.TAIL;
		} else {
			result = IntersectionType.OTHER;
		}
		return result;
	}

	IntersectionNode getIntersectionNode(IntersectionType type) {
		if (IntersectionType.HEAD.equals(type)) {
			return getHeadNode();
		} else if (IntersectionType.TAIL.equals(type)) {
			return getTailNode();
		}
		// OTHER intersections have no stored node.
		return null;
	}

	/*
	 * Write once semantics
	 */
	void setIntersectionNodeIfEmpty(IntersectionType type, IntersectionNode node) {
		// OTHER types and ends that already hold a node are ignored, so the first node registered
		// for an end stays.
		if (IntersectionType.HEAD.equals(type) && getHeadNode() == null) {
			mHeadNode = node;
		} else if (IntersectionType.TAIL.equals(type) && getTailNode() == null) {
			mTailNode = node;
		}
	}

	public int getLineWidthInMpt() {
		// NONE style and non-positive widths both yield 0, so callers never see a negative width.
		if (LineType.NONE.equals(mLineStyle.getStyle())) {
			return 0;
		}
		int result = mLineStyle.getWidth().getMpt();
		if (result <= 0) {
			return 0;
		}
		return result;
	}

	public IntersectionNode getHeadNode() {
		return mHeadNode;
	}

	public IntersectionNode getTailNode() {
		return mTailNode;
	}

	public Segments<LineSegment> getLineSegments() {
		return mLineSegments;
	}

	/**
	 * Uses this border's own line count as the maximum, so getNthSegmentFor maps no indexes.
	 */
	public void addSingleSegment() {
		int amount = getLinesAmount();
		for(int i = 0; i < amount; i++) {
			addLineSegment(getNthSegmentFor(i, amount));
		}
	}

	public void addLineSegment(LineSegment newSegment) {
		boolean isUpdatedStoredSegment = false;
		// Only the first collinear stored segment is updated with the inner join; otherwise the
		// new segment is appended.
		for (int i = 0, j = mLineSegments.size(); i < j; i++) {
			LineSegment storedSegment = mLineSegments.get(i);
			if (newSegment.isCollinear(storedSegment)) {
				LineSegment innerJoin = newSegment.getInnerJoin(storedSegment);
				storedSegment.updateSegmentBy(innerJoin);
				isUpdatedStoredSegment = true;
				break;
			}
		}
		if (!isUpdatedStoredSegment) {
			mLineSegments.add(newSegment);
		}
	}

	public boolean isPositionUpdateCandidate() {
		return mIsPositionUpdateCandidate;
	}

	/**
	 * Records half the width; since the property keeps the minimum, this replaces a larger full
	 * width.
	 */
	public void setPositionUpdateCandidate() {
		mIsPositionUpdateCandidate = true;
		updateBorderWidthProperty(getLineWidthInMpt(), mLineStyle.getStyle(), true);
	}

	/**
	 * Moves the strip outward by half the line width, e.g. width 300 on TOP lowers y by 150; it
	 * does not refresh the cached distances or an already built segment.
	 */
	public void positionUpdate() {
		int positionIncrement = getLineWidthInMpt() / 2;
		int xPos = getLeft();
		int yPos = getTop();
		switch (mOrientation) {
		case TOP:
			yPos -= positionIncrement;
			break;

		case BOTTOM:
			yPos += positionIncrement;
			break;

		case LEFT:
			xPos -= positionIncrement;
			break;

		case RIGHT:
			xPos += positionIncrement;
			break;
		}
		setPosition(xPos, yPos);
	}

	public boolean isActive() {
		return mAttachedTo.isActive();
	}

	public boolean isMergable() {
		return mIsMergable;
	}

	/**
	 * Places a strip as thick as the line inside the box along the chosen side. Example: box at
	 * (1000, 2000) sized (4000, 3000), RIGHT, width 200: position (4800, 2000), size 200 by 3000.
	 * Any other orientation covers the whole box.
	 */
	public void calculateDimensions() {
		Point boxPosition = mDimensionsContainer.getPosition();
		Point boxSize = mDimensionsContainer.getSize();
		int lineWidth = getLineWidthInMpt();
		int positionX;
		int positionY;
		int sizeX;
		int sizeY;
		switch (mOrientation) {
		case TOP:
			positionX = boxPosition.getX();
			positionY = boxPosition.getY();
			sizeX = boxSize.getX();
			sizeY = lineWidth;
			break;

		case BOTTOM:
			positionX = boxPosition.getX();
			positionY = boxPosition.getY() + boxSize.getY() - lineWidth;
			sizeX = boxSize.getX();
			sizeY = lineWidth;
			break;

		case LEFT:
			positionX = boxPosition.getX();
			positionY = boxPosition.getY();
			sizeX = lineWidth;
			sizeY = boxSize.getY();
			break;

		case RIGHT:
			positionX = boxPosition.getX()  + boxSize.getX() - lineWidth;
			positionY = boxPosition.getY();
			sizeX = lineWidth;
			sizeY = boxSize.getY();
			break;

		default:
			positionX = boxPosition.getX();
			positionY = boxPosition.getY();
			sizeX = boxSize.getX();
			sizeY = boxSize.getY();
		}
		setPosition(positionX, positionY);
		setSize(sizeX, sizeY);
		// Recomputes head and tail distances so they match the new position and size.
		distanceCalculations();
	}

	void distanceCalculations() {
		mHeadDistance = calculateHeadDistance();
		mTailDistance = calculateTailDistance();
	}

	public LineStyle getLineStyle() {
		return mLineStyle;
	}

	/**
	 * Gives the strip's outer edge across the line: top or left, or bottom or right edge for
	 * BOTTOM and RIGHT.
	 */
	public int getDistanceLevel() {
		int result;
		if (isHorizontal()) {
			result = getTop();
			if (Orientation.BOTTOM.equals(mOrientation)) {
				result += getHeight();
			}
		} else {
			result = getLeft();
			if (Orientation.RIGHT.equals(mOrientation)) {
				result += getWidth();
			}
		}
		return result;
	}

	public boolean isHorizontal() {
		return mIsHorizontal;
	}

	public int getHeadDistance() {
		return mHeadDistance;
	}

	public int getTailDistance() {
		return mTailDistance;
	}

	public DimensionsContainer getDimensionsContainer() {
		return mDimensionsContainer;
	}

	/**
	 * Start of the strip along the line direction: left edge when horizontal, top when vertical.
	 */
	private int calculateHeadDistance() {
		int result;
		if (isHorizontal()) {
			result = getLeft();
		} else {
			result = getTop();
		}
		return result;
	}

	private int calculateTailDistance() {
		int result;
		if (isHorizontal()) {
			result = getLeft();
			result += getWidth();
		} else {
			result = getTop();
			result += getHeight();
		}
		return result;
	}

	/**
	 * Bottom edge of the strip for either orientation.
	 */
	public int getVerticalTailDistance() {
		return getTop() + getHeight();
	}

	/**
	 * Orders by line width, nulls first; widths are never negative, so the subtraction cannot
	 * overflow.
	 */
	public static class BoundaryWidthComparator
	implements Comparator<BoundaryCommand> {

		@Override
		public int compare(final BoundaryCommand o1, final BoundaryCommand o2) {
			if (o1 == o2) {
				return 0;
			}
			if (o1 == null) { // no error
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			return o1.getLineWidthInMpt() - o2.getLineWidthInMpt();
		}
	}

	/**
	 * Orders nulls first, then by top, with vertical before horizontal at the same top, then by
	 * left, then by length along the line and finally by thickness.
	 */
	public static class BoundaryPositionComparator
	implements Comparator<BoundaryCommand> {

		@Override
		public int compare(final BoundaryCommand b1, final BoundaryCommand b2) {
			if (b1 == b2) {
				return 0;
			}
			if (b1 == null) { // no error
				return -1;
			}
			if (b2 == null) {
				return 1;
			}
			int difY = b1.getTop() - b2.getTop();
			if (difY != 0) {
				return difY;
			}
			if (b1.isHorizontal() != b2.isHorizontal()) {
				return b1.isHorizontal() ? 1 : -1;
			}
			int difX = b1.getLeft() - b2.getLeft();
			if (difX != 0) {
				return difX;
			}
			if (b1.isHorizontal()) {
				int diff = b1.getWidth() - b2.getWidth();
				return diff == 0 ? b1.getHeight() - b2.getHeight() : diff;
			}
			int diff = b1.getHeight() - b2.getHeight();
			return diff == 0 ? b1.getWidth() - b2.getWidth() : diff;
		}
	}

	public ContentView getHyperlinkView() {
		return mHyperlinkView;
	}

	/**
	 * Must be set before execute for the drawn line to be linked to the hyperlink view.
	 */
	public void setHyperlinkView(final ContentView hyperlinkView) {
		mHyperlinkView = hyperlinkView;
	}

	public ParentedView getAttachedTo() {
		return mAttachedTo;
	}
}
