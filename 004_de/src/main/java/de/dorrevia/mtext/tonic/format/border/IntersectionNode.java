/*
 * Models the point where boundaries meet at a corner. registerBoundaries classifies a pair against
 * each other: horizontal commands become LEFT or RIGHT, and the others become TOP or BOTTOM. It
 * also records whether either command asks for an extension. calculateLineSegmentsIntersection
 * then splits each registered boundary into its line segments and adjusts each segment at its
 * intersection with the matching segment of a neighbouring role. boundariesExtension grows or
 * shifts the boundaries by half the line width of the crossing ones. Roles are kept both in four
 * fields, used for the neighbour lookups, and in an EnumMap, used for iteration.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.view.proptypes.Orientation;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

public class IntersectionNode
    {
    private BoundaryCommand mTop;

    private BoundaryCommand mBottom;

    private BoundaryCommand mLeft;

    private BoundaryCommand mRight;

    private boolean mIsVerticalBoundariesExtension;

    private boolean mIsHorizontalBoundariesExtension;

    /**
     * The EnumMap iterates in Orientation declaration order. Registering a second command for a
     * role overwrites the first.
     */
    private final Map<Orientation, BoundaryCommand> mNodeBoundaries = new EnumMap<>(Orientation.class);

    public BoundaryCommand getNodeBoundary(final Orientation orientation)
        {
        return mNodeBoundaries.get(orientation);
        }

    public void registerBoundaries(final BoundaryCommand b1, final BoundaryCommand b2)
        {
        // Each command is classified against the other. For example, a horizontal command at left
        // 100 paired with one at left 200 becomes LEFT. Equal coordinates go to RIGHT or BOTTOM,
        // so two vertical commands with the same top both become BOTTOM, and b2 replaces b1.
        assignBoundaryRole(b1, b2);
        assignBoundaryRole(b2, b1);

        conditionalBoundariesExtensionActivation(b1);
        conditionalBoundariesExtensionActivation(b2);
        }

    private void assignBoundaryRole(final BoundaryCommand assignmentSubject, final BoundaryCommand reference)
        {
        if (assignmentSubject.isHorizontal())
            {
            if (assignmentSubject.getLeft() < reference.getLeft())
                {
                mLeft = assignmentSubject;
                mNodeBoundaries.put(Orientation.LEFT, assignmentSubject);
                }
            else
                {
                mRight = assignmentSubject;
                mNodeBoundaries.put(Orientation.RIGHT, assignmentSubject);
                }
            }
        else if (assignmentSubject.getTop() < reference.getTop())
            {
            mTop = assignmentSubject;
            mNodeBoundaries.put(Orientation.TOP, assignmentSubject);
            }
        else
            {
            mBottom = assignmentSubject;
            mNodeBoundaries.put(Orientation.BOTTOM, assignmentSubject);
            }
        }

    private void conditionalBoundariesExtensionActivation(final BoundaryCommand command)
        {
        // Because of the else-if, each command can set at most one flag per call. A horizontal
        // candidate asks for the vertical extension, and a vertical candidate asks for the
        // horizontal one.
        if (!mIsVerticalBoundariesExtension
                && command.isHorizontal()
                && command.isPositionUpdateCandidate())
            {
            mIsVerticalBoundariesExtension = true;
            }
        else if (!mIsHorizontalBoundariesExtension
                && command.getOrientation().isVertical()
                && command.isPositionUpdateCandidate())
            {
            mIsHorizontalBoundariesExtension = true;
            }
        }

    public void calculateLineSegmentsIntersection()
        {
        final Iterator<BoundaryCommand> interator = getBoundariesIterator();
        while (interator.hasNext())
            {
            final BoundaryCommand boundary = interator.next();
            // Each boundary is split using its own line count, and the neighbour's segments are
            // requested with that same count.
            boundaryLineSegmentsCalculation(boundary, boundary.getLinesAmount());
            }
        }

    private void boundaryLineSegmentsCalculation(final BoundaryCommand boundary, final int linesAmount)
        {
        BoundaryCommand neighbour = null;
        for (int segmentIndex = 0; segmentIndex < linesAmount; segmentIndex++)
            {
            final LineSegment boundarySegment = boundary.getNthSegmentFor(segmentIndex, linesAmount);
            // Single-line boundaries skip the intersection step entirely and add their segment
            // unchanged.
            if (linesAmount > 1)
                {
                neighbour = getNeighbourBasedOnSegmentIndex(boundary, segmentIndex, linesAmount);

                final boolean oppositeIndex = useOppositeIndex(boundary, neighbour);
                final int neighbourSegmentIndex;
                if (oppositeIndex)
                    {
                    // Left/bottom and top/right pairs count their segments in opposite directions,
                    // so the index is mirrored. For example, with three lines, segment 0 pairs
                    // with the neighbour's segment 2.
                    neighbourSegmentIndex = linesAmount - 1 - segmentIndex;
                    }
                else
                    {
                    neighbourSegmentIndex = segmentIndex;
                    }
                final LineSegment neighbourSegment = neighbour.getNthSegmentFor(neighbourSegmentIndex, linesAmount);

                // A null result means the two segments do not meet, and both are kept as computed.
                final Vector2D intersection = boundarySegment.intersectionCollinearAware(neighbourSegment);
                if (intersection != null)
                    {
                    // Each segment is adjusted using the extension width of the other boundary,
                    // not its own.
                    boundarySegment.updateSegmentBy(intersection, neighbour.getSegmentExtensionWidth());
                    neighbourSegment.updateSegmentBy(intersection, boundary.getSegmentExtensionWidth());
                    }
                }

            // Every segment is added, whether or not an intersection changed it.
            boundary.addLineSegment(boundarySegment);
            }
        }

    private boolean useOppositeIndex(final BoundaryCommand boundary, BoundaryCommand neighbour)
        {
        if (boundary.equals(mLeft) && neighbour.equals(mBottom))
            {
            return true;
            }
        else if (boundary.equals(mBottom) && neighbour.equals(mLeft))
            {
            return true;
            }
        else if (boundary.equals(mTop) && neighbour.equals(mRight))
            {
            return true;
            }
        else if (boundary.equals(mRight) && neighbour.equals(mTop))
            {
            return true;
            }
        return false;
        }

    BoundaryCommand getNeighbourBasedOnSegmentIndex(final BoundaryCommand boundary,
        final int segmentIndex, final int linesAmount)
        {
        BoundaryCommand neighbour;
        // Comparing with a floating-point half puts the middle segment of an odd count in the
        // first half. With three lines, indexes 0 and 1 are below 1.5, and only 2 is in the second
        // half.
        if (segmentIndex < (linesAmount / 2.0))
            {
            if (boundary.equals(mTop) || boundary.equals(mRight))
                {
                neighbour = getAntiClockwiseNeighbour(boundary);
                }
            else
                {
                neighbour = getClockwiseNeighbour(boundary);
                }
            }
        else
            {
            if (boundary.equals(mTop) || boundary.equals(mRight))
                {
                neighbour = getClockwiseNeighbour(boundary);
                }
            else
                {
                neighbour = getAntiClockwiseNeighbour(boundary);
                }
            }
        return neighbour;
        }

    private Iterator<BoundaryCommand> getBoundariesIterator()
        {
        return mNodeBoundaries.values().iterator();
        }

    public BoundaryCommand getClockwiseNeighbour(final BoundaryCommand nodeBoundary)
        {
        BoundaryCommand result;
        // A command that fills none of the four roles gets null. Empty roles are skipped in
        // clockwise order, so with only top and left filled, top's clockwise neighbour is left.
        if (nodeBoundary.equals(mTop))
            {
            result = getFirstNotNull(mRight, mBottom, mLeft);
            }
        else if (nodeBoundary.equals(mRight))
            {
            result = getFirstNotNull(mBottom, mLeft, mTop);
            }
        else if (nodeBoundary.equals(mBottom))
            {
            result = getFirstNotNull(mLeft, mTop, mRight);
            }
        else if (nodeBoundary.equals(mLeft))
            {
            result = getFirstNotNull(mTop, mRight, mBottom);
            }
        else
            {
            result = null;
            }
        return result;
        }

    public BoundaryCommand getAntiClockwiseNeighbour(final BoundaryCommand nodeBoundary)
        {
        BoundaryCommand result;
        // Mirrors the clockwise lookup in the opposite direction. When only two roles are filled,
        // both lookups return the same other boundary.
        if (nodeBoundary.equals(mTop))
            {
            result = getFirstNotNull(mLeft, mBottom, mRight);
            }
        else if (nodeBoundary.equals(mRight))
            {
            result = getFirstNotNull(mTop, mLeft, mBottom);
            }
        else if (nodeBoundary.equals(mBottom))
            {
            result = getFirstNotNull(mRight, mTop, mLeft);
            }
        else if (nodeBoundary.equals(mLeft))
            {
            result = getFirstNotNull(mBottom, mRight, mTop);
            }
        else
            {
            result = null;
            }
        return result;
        }

    private BoundaryCommand getFirstNotNull(final BoundaryCommand... neighbours)
        {
        for (final BoundaryCommand neighbour : neighbours)
            {
            if (neighbour != null)
                {
                return neighbour;
                }
            }

        return null;
        }

    public void boundariesExtension()
        {
        if (mIsVerticalBoundariesExtension)
            {
            // Integer division halves the wider crossing line. For example, widths 3 and 4 give a
            // shift of 2, which lengthens top and moves bottom's start back by 2.
            final int verticalShift = Math.max(getBoundaryWidth(mLeft), getBoundaryWidth(mRight)) / 2;
            extendSize(mTop, verticalShift);
            extendPosition(mBottom, -verticalShift);
            }
        if (mIsHorizontalBoundariesExtension)
            {
            final int horizontalShift = Math.max(getBoundaryWidth(mTop), getBoundaryWidth(mBottom)) / 2;
            extendSize(mLeft, horizontalShift);
            extendPosition(mRight, -horizontalShift);
            }
        }

    private int getBoundaryWidth(BoundaryCommand boundary)
        {
        // A missing role counts as zero width, so a lone crossing boundary sets the shift alone.
        if (boundary != null)
            {
            return boundary.getLineWidthInMpt();
            }
        return 0;
        }

    private void extendSize(BoundaryCommand boundary, final int shift)
        {
        if (boundary != null)
            {
            // TOP and BOTTOM are held by non-horizontal commands, so for them the shift applies to
            // the second axis.
            if (boundary.getOrientation().isVertical())
                {
                boundary.extendSize(0, shift);
                }
            else
                {
                boundary.extendSize(shift, 0);
                }
            }
        }

    private void extendPosition(final BoundaryCommand boundary, final int shift)
        {
        if (boundary != null)
            {
            if (boundary.getOrientation().isVertical())
                {
                // The size changes by the opposite of the position change, so when both calls add
                // to their values the start moves while start plus size stays fixed.
                boundary.extendPosition(0, shift);
                boundary.extendSize(0, -shift);
                }
            else
                {
                boundary.extendPosition(shift, 0);
                boundary.extendSize(-shift, 0);
                }
            }
        }

    @Override
    public String toString()
        {
        return "IntersectionNode ["
                + "mTop=" + mTop + ", mBottom=" + mBottom + ", mLeft=" + mLeft + ", mRight=" + mRight + "]";
        }
    }
