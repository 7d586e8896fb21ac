/*
 * Represents one side of a box border as a positioned, sized command that is laid out, merged with
 * neighbouring lines and finally turned into a vector line view. Construction picks a single or
 * multi segment container from the line style and folds the line width into the attached view's
 * BORDER_WIDTHS rectangle. calculateDimensions places the border as a strip of line-width
 * thickness inside the box and records head and tail distances along its length; positionUpdate
 * can then push it outward by half a width. Multi-line styles are split into parallel stripes by
 * getNthSegmentFor, and execute appends the finished line view when the attached view is active.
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

/**
 * Its own position and size, inherited from MutableDimensionContainer, describe the border strip,
 * not the box it borders.
 */
public class BoundaryCommand extends MutableDimensionContainer implements Command<BorderBoxContext> {
    /**
     * Where a point lies relative to the prepared line segment: within range of its first point,
     * within range of its second point, or neither; see getIntersectionType.
     */
    public enum IntersectionType {
        HEAD,
        TAIL,
        OTHER
    }

    private final ParentedView mAttachedTo;
    private Orientation mOrientation;
    private final DimensionsContainer mDimensionsContainer;
    private final LineStyle mLineStyle;
    /**
     * One slot per parallel line of the style, filled through addLineSegment and addSingleSegment.
     */
    private final Segments<LineSegment> mLineSegments;

    /**
     * Built lazily by getLineSegment and then kept, so later calls to calculateDimensions or
     * positionUpdate do not move it.
     */
    private LineSegment mLineSegment;
    /**
     * Each is set at most once through setIntersectionNodeIfEmpty, so the first node stored for an
     * end wins.
     */
    private IntersectionNode mHeadNode;
    private IntersectionNode mTailNode;
    /**
     * Start and end of the strip along its length, refreshed only by distanceCalculations.
     */
    private int mHeadDistance;
    private int mTailDistance;
    private final boolean mIsHorizontal;
    /**
     * Set by setPositionUpdateCandidate; positionUpdate itself does not check it.
     */
    private boolean mIsPositionUpdateCandidate;
    private final boolean mIsMergable;
    private ContentView mHyperlinkView; // used for underlined hyperlinks, may be null, not null stands for underline

    public BoundaryCommand(ParentedView attachedTo, Orientation orientation, LineStyle lineStyle, DimensionsContainer dimensions, boolean isMergable) {
        mAttachedTo = attachedTo;
        mOrientation = orientation;
        mLineStyle = lineStyle;
        mDimensionsContainer = dimensions;
        mIsMergable = isMergable;

        // Single-line styles get a SingleSegment, while DOUBLE, TRIPLE and FOUR get a
        // MultiSegments backed by an array of that many slots.
        int amount = getLinesAmount();
        mLineSegments = amount == 1 ?
                new SingleSegment<LineSegment>()
                :
                new MultiSegments<LineSegment>(new LineSegment[getLinesAmount()]);

        // Fixed here from the constructor's orientation; setOrientation later changes mOrientation
        // but not this flag.
        mIsHorizontal = orientation.isHorizontal();

        // Records the full width here; only setPositionUpdateCandidate records the halved width.
        updateBorderWidthProperty(getLineWidthInMpt(), lineStyle.getStyle(), false);
    }

    /**
     * Copies only the constructor inputs, so segments, nodes, distances, position and the
     * hyperlink view start empty, and the width is folded into BORDER_WIDTHS again.
     */
    public BoundaryCommand(BoundaryCommand pattern) {
        this(pattern.mAttachedTo, pattern.mOrientation, pattern.mLineStyle, pattern.mDimensionsContainer, pattern.mIsMergable);
    }

    /**
     * Widths are only worth recording when the view has a background colour and the background
     * does not run through spacing; a null BACKGROUND_THROUGH_SPACING counts like NEVER.
     */
    private boolean isBorderWidthsNeeded()
    {
        if(mAttachedTo.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR) == null) {
            return false;
        }

        BackgroundThroughSpacing drawThroughSpacing = mAttachedTo.getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
        if(drawThroughSpacing != null && drawThroughSpacing != BackgroundThroughSpacing.NEVER) {
            return false;
        }
        return true;
    }

    /**
     * Merges this border's width into the attached view's BORDER_WIDTHS rectangle, keeping the
     * smallest width per side; vertical orientation and ContentView targets are skipped. Example:
     * a SOLID border 600 wide overlaps, so it records 400, or 100 when shiftByHalf first halves it
     * to 300.
     */
    void updateBorderWidthProperty(int width, LineType lineType, boolean shiftByHalf) {
        if(mOrientation==Orientation.VERTICAL) {
            return;
        }

        if(mAttachedTo instanceof ContentView) {
            return;
        }

        // The overlap test uses the full width before any halving, so a halved width still loses
        // 200 when the full line is wide.
        boolean overlap = shouldSlightlyOverlapBorder(width, lineType);
        if(shiftByHalf) {
            width /= 2;
        }
        if(overlap) {
            width -= 200;
        }

        Rectangle widths = mAttachedTo.getProperty(FormatterStyleProperties.BORDER_WIDTHS);

        if(widths == null) {
            // No rectangle is created for a zero width, though an existing rectangle still takes a
            // zero below.
            if(width == 0) {
                return;
            }
            if(!isBorderWidthsNeeded()) {
                return;
            }
            // widths = undefined
            widths = new Rectangle(-1, -1, -1, -1);
            mAttachedTo.setProperty(FormatterStyleProperties.BORDER_WIDTHS, widths);
        }

        // keep the smallest known width per side
        switch (mOrientation) {
            // The rectangle's fields stand for sides: x is left, y top, width right and height
            // bottom.
            case LEFT:
                if (widths.getX() < 0  ||  width < widths.getX()) {
                    widths.setX(width);
                }
                break;
            case TOP:
                if (widths.getY() < 0 || width < widths.getY()) {
                    widths.setY(width);
                }
                break;
            case RIGHT:
                if (widths.getWidth() < 0  ||  width < widths.getWidth()) {
                    widths.setWidth(width);
                }
                break;
            case BOTTOM:
                if (widths.getHeight() < 0 || width < widths.getHeight()) {
                    widths.setHeight(width);
                }
                break;
        }
    }

    // wide lines overlap slightly
    private boolean shouldSlightlyOverlapBorder(int width, LineType lineType) {
        // A style of n lines overlaps once its width exceeds 426 times 2n-1, so roughly once each
        // drawn stripe from getRenderedLineWidth is wider than 426. Example: DOUBLE at 1000 is
        // over 426 but not over 1278, so it does not overlap. Types other than null, SOLID,
        // DOUBLE, TRIPLE and FOUR never overlap.
        if (width > 426) {
            if (lineType == null || lineType == LineType.SOLID) {
                return true;
            }
            else {
                switch (lineType) {
                    case DOUBLE:
                        if (width > 1278) { // 3 * 426
                            return true;
                        }
                        break;
                    case TRIPLE:
                        if (width > 2130) { // 5 * 426
                            return true;
                        }
                        break;
                    case FOUR:
                        if (width > 2982) { // 7 * 426
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Orientation value) {
        mOrientation = value;
    }

    /**
     * Builds one line along the strip's top or left edge, spanning its full length. BOTTOM and
     * RIGHT lines move by the line width onto the strip's far edge, which calculateDimensions puts
     * on the box's outer edge; e.g. a bottom strip at top 9500 with width 500 gives y 10000.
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

    /**
     * Runs only for an active attached view. Any side still at -1 in BORDER_WIDTHS becomes 0
     * before the line view is created from this command.
     */
    @Override
    public void execute(BorderBoxContext context) {

        if(mAttachedTo.isActive()) {
            // if width is known and less than zero: take 0
            Rectangle widths = mAttachedTo.getProperty(FormatterStyleProperties.BORDER_WIDTHS);
            if(widths != null) {
                if(widths.getX() < 0) {
                    widths.setX(0);
                }
                if(widths.getY() < 0) {
                    widths.setY(0);
                }
                if(widths.getWidth() < 0) {
                    widths.setWidth(0);
                }
                if(widths.getHeight() < 0) {
                    widths.setHeight(0);
                }
            }

            VectorLineView vectorLine = context.getFactory().appendVectorLine(context.getParent(), this);
            // A non-null hyperlink view means this line is an underline: the line is flagged, and
            // the hyperlink view is given a reference to it.
            if(mHyperlinkView != null) {
                vectorLine.setProperty(FormatterStyleProperties.HYPERLINK_UNDERLINE, true);
                mHyperlinkView.setProperty(FormatterStyleProperties.HYPERLINK_UNDERLINE_VIEW, vectorLine);
            }
            // With a cleanup context present, the new line is registered as a related view of the
            // attached view.
            ViewCleanup viewCleanup = mAttachedTo.needCleanupContext();
            if(viewCleanup != null) {
                viewCleanup.addRelatedView(vectorLine);
            }
        }
    }

    /**
     * Number of parallel lines drawn: 2, 3 or 4 for DOUBLE, TRIPLE and FOUR, otherwise 1,
     * including for a null type.
     */
    public int getLinesAmount() {
        LineType lineType = mLineStyle.getStyle();
        if (lineType != null) {
            switch (lineType) {
                case DOUBLE:
                    return 2;
                case TRIPLE:
                    return 3;
                case FOUR:
                    return 4;
            }
        }
        return 1;
    }

    /**
     * Maps a line index of a neighbouring border with otherLinesAmount lines onto one of this
     * border's lines. tail is true for RIGHT and BOTTOM borders and selects the mapping for the
     * far side. Pairs with no explicit rule return segmentIndex unchanged.
     */
    private int correctIndex(int thisLinesAmount, int otherLinesAmount, int segmentIndex) {
        boolean tail = Orientation.RIGHT.equals(mOrientation) || Orientation.BOTTOM.equals(mOrientation);
        // A single-line border has only index 0.
        if(thisLinesAmount == 1) {
            return 0;
        }
        switch(otherLinesAmount) {
            // Against a single line, a tail border uses its first line and a head border its last.
            case 1:
                return tail ? 0 : thisLinesAmount - 1;
            // Two lines of the other border map onto this border's outermost lines; e.g. with four
            // lines, index 1 becomes 3.
            case 2:
                switch(thisLinesAmount) {
                    case 3:
                        return segmentIndex == 0 ? 0 : 2;
                    case 4:
                        return segmentIndex == 0 ? 0 : 3;
                }
                break;
            case 3:
                switch(thisLinesAmount) {
                    case 2:
                        switch(segmentIndex) {
                            case 0:
                                return 0;
                            case 1:
                                return tail ? 1 : 0;
                            case 2:
                                return 1;
                        }
                        break;
                    case 4:
                        return tail ? segmentIndex + 1 : segmentIndex;
                }
                break;
            // Four against fewer: e.g. a head border of three lines keeps indexes 0 to 2 and folds
            // 3 onto 2, while a tail border folds 0 and 1 onto 0 and shifts the rest down.
            case 4:
                switch(thisLinesAmount) {
                    case 2:
                        if(tail) {
                            return segmentIndex == 0 ? 0 : 1;
                        }
                        else {
                            return segmentIndex == 3 ? 1 : 0;
                        }
                    case 3:
                        if(tail) {
                            return segmentIndex == 0 ? 0 : segmentIndex - 1;
                        }
                        else {
                            return segmentIndex == 3 ? 2 : segmentIndex;
                        }
                }
                break;
        }
        return segmentIndex;
    }

    public LineSegment getNthSegmentFor(int segmentIndex, int maxLinesAmount) {
        int linesAmount = getLinesAmount();
        if(maxLinesAmount != linesAmount) {
            segmentIndex = correctIndex(linesAmount, maxLinesAmount, segmentIndex);
            maxLinesAmount = linesAmount;
        }

        int totalWidth = mLineStyle.getWidth().getMpt();
        segmentIndex *= 2;
        maxLinesAmount = 2 * maxLinesAmount - 1;
        // Integer division, so any remainder of the width is left outside the stripes.
        int lineAvailableSpaceWidth = totalWidth / maxLinesAmount;
        int lineOffset = lineAvailableSpaceWidth / 2;
        int x1 = getLeft();
        int y1 = getTop();
        int x2;
        int y2;
        // Offsets run across the line: downward for horizontal borders, rightward for vertical
        // ones.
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
     * Thickness of one drawn line: the full width for single lines, otherwise one of the 2n-1
     * stripes, e.g. 1500 with TRIPLE gives 300. A non-positive width gives 0.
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

    public int getSegmentExtensionWidth() {
        return getRenderedLineWidth() / 2;
    }

    /**
     * The first call fixes the segment from the current position and size.
     */
    public LineSegment getLineSegment() {
        if (mLineSegment == null) {
            prepareLineSegment();
        }
        return mLineSegment;
    }

    @Override
    public String toString() {
        return "BoundaryCommand " + "[mOrientation=" + mOrientation + "mPosition=" + getLeft() + "," + getTop() + ", mSize=" + getWidth() + "," + getHeight() + ", mLineSegment=" + mLineSegment + ", mLineStyle=" + mLineStyle + "]";
    }

    @Override
    public String getLogInfo() {
        return mOrientation+" border";
    }

    /**
     * Classifies a point by its distance, rounded up, to the segment's ends. mLineSegment is read
     * directly, so getLineSegment must have run first. Example: with maximalDistance 100, a head
     * distance of 99.2 rounds up to 100 and gives HEAD.
     */
    IntersectionType getIntersectionType(Vector2D intersectionPoint, int maximalDistance) {
        long headDistance = Math.round(Math.ceil(mLineSegment.getP1().distance(intersectionPoint)));
        long tailDistance = Math.round(Math.ceil(mLineSegment.getP2().distance(intersectionPoint)));
        IntersectionType result;
        // Head is tested first, so a point within range of both ends counts as HEAD.
        if(headDistance <= maximalDistance) {
            result = IntersectionType.HEAD;
        }
        else if(tailDistance <= maximalDistance) {
            result = IntersectionType.TAIL;
        }
        else {
            result = IntersectionType.OTHER;
        }
        return result;
    }

    /**
     * Returns null for OTHER and for an end that has no node yet.
     */
    IntersectionNode getIntersectionNode(IntersectionType type) {
        if(IntersectionType.HEAD.equals(type)) {
            return getHeadNode();
        }
        else if(IntersectionType.TAIL.equals(type)) {
            return getTailNode();
        }
        return null;
    }

    /**
     * Leaves an already set node unchanged and ignores OTHER.
     */
    void setIntersectionNodeIfEmpty(IntersectionType type, IntersectionNode node) {
        if(IntersectionType.HEAD.equals(type) && getHeadNode() == null) {
            mHeadNode = node;
        }
        else if(IntersectionType.TAIL.equals(type) && getTailNode() == null) {
            mTailNode = node;
        }
    }

    /**
     * Width of the whole border, 0 for LineType.NONE or a non-positive width; unlike
     * getRenderedLineWidth it is not split between lines.
     */
    public int getLineWidthInMpt() {
        if(LineType.NONE.equals(mLineStyle.getStyle())) {
            return 0;
        }
        int result = mLineStyle.getWidth().getMpt();
        if(result <= 0) {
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
     * Adds every parallel line of this border at the full strip length, each merged into a
     * collinear stored one where possible.
     */
    public void addSingleSegment() {
        int amount = getLinesAmount();
        for(int i = 0; i < amount; i++) {
            addLineSegment(getNthSegmentFor(i, amount));
        }
    }

    /**
     * A new segment collinear with a stored one is merged into the first such stored segment
     * through their inner join instead of being added, so segments on the same line do not pile
     * up; otherwise it is appended.
     */
    public void addLineSegment(LineSegment newSegment) {
        boolean isUpdatedStoredSegment = false;
        int segmentsSize = mLineSegments.size();
        if (segmentsSize > 0) {
            checkExistingSegment:
            {
                for (int i = 0; i < segmentsSize; i++) {
                    LineSegment storedSegment = mLineSegments.get(i);
                    if (newSegment.isCollinear(storedSegment)) {
                        LineSegment innerJoin = newSegment.getInnerJoin(storedSegment);
                        storedSegment.updateSegmentBy(innerJoin);
                        isUpdatedStoredSegment = true;
                        break checkExistingSegment;
                    }
                }
            }
        }

        if(!isUpdatedStoredSegment) {
            mLineSegments.add(newSegment);
        }
    }

    public boolean isPositionUpdateCandidate() {
        return mIsPositionUpdateCandidate;
    }

    /**
     * Also records half the line width in BORDER_WIDTHS, matching the half-width shift that
     * positionUpdate applies.
     */
    public void setPositionUpdateCandidate() {
        mIsPositionUpdateCandidate = true;
        updateBorderWidthProperty(getLineWidthInMpt(), mLineStyle.getStyle(), true);
    }

    /**
     * Moves the strip outward from the box by half the line width, e.g. a LEFT border 500 wide
     * shifts 250 to the left; other orientations stay put. Head and tail distances are not
     * recalculated here.
     */
    public void positionUpdate() {
        int positionIncrement = getLineWidthInMpt() / 2;
        int xPos = getLeft();
        int yPos = getTop();

        switch (mOrientation) {
            case LEFT:
                xPos = xPos - positionIncrement;
                break;
            case TOP:
                yPos = yPos - positionIncrement;
                break;
            case RIGHT:
                xPos = xPos + positionIncrement;
                break;
            case BOTTOM:
                yPos = yPos + positionIncrement;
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
     * Lays the strip inside the box given by the dimensions container: LEFT and TOP sit at the
     * box's origin, while RIGHT and BOTTOM sit flush with the far edges. Each strip is one line
     * width thick and as long as the box side.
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
            case LEFT:
                positionX = boxPosition.getX();
                positionY = boxPosition.getY();
                sizeX = lineWidth;
                sizeY = boxSize.getY();
                break;
            case TOP:
                positionX = boxPosition.getX();
                positionY = boxPosition.getY();
                sizeX = boxSize.getX();
                sizeY = lineWidth;
                break;
            case RIGHT:
                positionX = boxPosition.getX() + boxSize.getX() - lineWidth;
                positionY = boxPosition.getY();
                sizeX = lineWidth;
                sizeY = boxSize.getY();
                break;
            case BOTTOM:
                positionX = boxPosition.getX();
                positionY = boxPosition.getY() + boxSize.getY() - lineWidth;
                sizeX = boxSize.getX();
                sizeY = lineWidth;
                break;
            // Any other orientation covers the whole box.
            default:
                positionX = boxPosition.getX();
                positionY = boxPosition.getY();
                sizeX = boxSize.getX();
                sizeY = boxSize.getY();
        }
        setPosition(positionX, positionY);
        setSize(sizeX, sizeY);
        // Distances depend on the position and size just set, so they must be recomputed after
        // them.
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
     * Coordinate of the border across its length: the top edge for horizontal lines and the left
     * edge for vertical ones, but the far edge for BOTTOM and RIGHT, which is the box's outer edge
     * after calculateDimensions.
     */
    public int getDistanceLevel() {
        int result;
        if(isHorizontal()) {
            result = getTop();
            if(Orientation.BOTTOM.equals(mOrientation)) {
                result += getHeight();
            }
        }
        else {
            result = getLeft();
            if(Orientation.RIGHT.equals(mOrientation)) {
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
     * Start of the strip along its length: left for horizontal borders, top for vertical ones.
     */
    private int calculateHeadDistance() {
        int result;
        if(isHorizontal()) {
            result = getLeft();
        }
        else {
            result = getTop();
        }
        return result;
    }

    /**
     * End of the strip along its length, e.g. left 100 and width 900 give 1000.
     */
    private int calculateTailDistance() {
        int result;
        if(isHorizontal()) {
            result = getLeft();
            result += getWidth();
        }
        else {
            result = getTop();
            result += getHeight();
        }
        return result;
    }

    /**
     * Bottom edge of the strip, whatever the orientation.
     */
    public int getVerticalTailDistance() {
        return getTop()+getHeight();
    }

    /**
     * Orders by whole border width, ascending, with null before any command.
     */
    public static class BoundaryWidthComparator implements Comparator<BoundaryCommand>
    {
        @Override public int compare(BoundaryCommand o1, BoundaryCommand o2) {
            if (o1 == o2)
              return 0;
            if (o1 == null)
              return -1;
            if (o2 == null)
              return 1;
            return o1.getLineWidthInMpt() - o2.getLineWidthInMpt();
        }
    }

    /**
     * Orders nulls first, then by top. At equal top, vertical borders come before horizontal ones,
     * then come left, then length along the border and lastly thickness.
     */
    public static class BoundaryPositionComparator implements Comparator<BoundaryCommand>
    {
        @Override
        public int compare(BoundaryCommand b1, BoundaryCommand b2) {
            if(b1 == b2) {
                return 0;
            }
            if(b1==null) {
                return -1;
            }
            if(b2==null) {
                return 1;
            }
            int difY = b1.getTop() - b2.getTop();
            if(difY != 0) {
                return difY;
            }
            if(b1.isHorizontal() != b2.isHorizontal()) {
                return b1.isHorizontal()?1:-1;
            }
            int difX = b1.getLeft() - b2.getLeft();
            if(difX != 0) {
                return difX;
            }
            if(b1.isHorizontal()) {
                int diff = b1.getWidth() - b2.getWidth();
                return diff == 0 ? b1.getHeight() - b2.getHeight() : diff;
            }
            else {
                int diff = b1.getHeight() - b2.getHeight();
                return diff == 0 ? b1.getWidth() - b2.getWidth() : diff;
            }
        }
    }

    public ContentView getHyperlinkView() {
        return mHyperlinkView;
    }

    /**
     * A non-null view makes execute mark the created line as that view's underline.
     */
    public void setHyperlinkView(ContentView hyperlinkView) {
        mHyperlinkView = hyperlinkView;
    }

    public ParentedView getAttachedTo() {
        return mAttachedTo;
    }
}
