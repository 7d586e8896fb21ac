/*
 * Collects the boundary commands of one region box in an insertion-ordered buffer until
 * processBuffer runs. That call computes the dimensions of each active command and sorts it into
 * one of five ordered sets by orientation, then drops the buffer. A final list can be set from
 * outside, and once it is set, moveHorizontally works on it instead of the buffer. Both horizontal
 * moves shift the x position of dimensions containers whose boundary is attached to an affected
 * view. The list variant also matches boundaries attached to descendants of an affected view and
 * takes the shift from that view's index.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.view.BorderBoxView;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class FormattableBoundariesRegister implements BoundariesRegister
    {
    private final BoxView mBorderBoxParent;
    /**
     * Unlike the parent box, this view is not fixed at construction and stays null until
     * setBorderBoxView is called.
     */
    private BorderBoxView mBorderBoxView;

    /**
     * Created lazily by the first add or by an append in replaceBoundary, and set back to null by
     * processBuffer.
     */
    private List<BoundaryCommand> mBuffer;
    /**
     * These five sets are null until processBuffer builds them. They use DistanceComparator, so
     * two commands that match in distance level, left, top, width and height count as one, and the
     * second is not added.
     */
    private TreeSet<BoundaryCommand> mTop;
    private TreeSet<BoundaryCommand> mBottom;
    private TreeSet<BoundaryCommand> mLeft;
    private TreeSet<BoundaryCommand> mRight;
    private TreeSet<BoundaryCommand> mOther;

    /**
     * Never filled by this class itself; it is only ever given a value through setFinal.
     */
    private List<BoundaryCommand> mFinal;

    private final int mIdent;

    public FormattableBoundariesRegister(int ident, BoxView borderBoxParent)
        {
        mIdent = ident;
        mBorderBoxParent = borderBoxParent;
        }

    public int getIdent()
        {
        return mIdent;
        }

    @Override
    public void addBoundary(BoundaryCommand boundary)
        {
        // Null commands are ignored, so a null add does not create the buffer.
        if (boundary != null)
            {
            if (mBuffer == null)
                {
                mBuffer = new ArrayList<BoundaryCommand>();
                }
            mBuffer.add(boundary);
            }
        }

    @Override
    public boolean replaceBoundary(BoundaryCommand original, BoundaryCommand replacement)
        {
        // Without a buffer nothing is replaced or appended, even when original is null and a
        // replacement is given.
        if (mBuffer == null)
            {
            return false;
            }
        if (original != null)
            {
            // indexOf matches by equals, so only the first equal entry is replaced.
            int idx = mBuffer.indexOf(original);
            if (idx > -1)
                {
                mBuffer.remove(idx);
                if (replacement != null)
                    {
                    // Inserting at the old index keeps the buffer order. A null replacement simply
                    // removes the original.
                    mBuffer.add(idx, replacement);
                    }
                return true;
                }
            }
        else if (replacement != null)
            {
            // With no original, the replacement is appended, but false is still returned; true
            // means only that an existing entry was found.
            mBuffer.add(replacement);
            }
        return false;
        }

    @Override
    public List<BoundaryCommand> getBoundaries()
        {
        // The shared empty list cannot be modified, so callers must not add to the result. A
        // non-null buffer is returned live, so changes to it write through.
        return (mBuffer == null) ? Collections.EMPTY_LIST : mBuffer;
        }

    @Override
    public boolean isEmpty()
        {
        if ((mBuffer == null) || (mBuffer.isEmpty()))
            {
            return true;
            }
        return false;
        }

    /**
     * Each call replaces all five sets. A second call made after the buffer is gone therefore
     * leaves them empty. Inactive commands are skipped and get no dimensions calculated.
     */
    void processBuffer()
        {
        mTop = new TreeSet<BoundaryCommand>(new DistanceComparator());
        mBottom = new TreeSet<BoundaryCommand>(new DistanceComparator());
        mLeft = new TreeSet<BoundaryCommand>(new DistanceComparator());
        mRight = new TreeSet<BoundaryCommand>(new DistanceComparator());
        mOther = new TreeSet<BoundaryCommand>(new DistanceComparator());

        if (mBuffer != null)
            {
            for (Iterator<BoundaryCommand> iterator = mBuffer.iterator(); iterator.hasNext();)
                {
                BoundaryCommand boundary = iterator.next();
                if (boundary.isActive())
                    {
                    // Dimensions are calculated before the command enters a sorted set, whose
                    // comparator reads its left, top, width and height.
                    boundary.calculateDimensions();
                    addOrientedBoundary(boundary);
                    }
                }
            // Dropping the buffer makes getBoundaries return the empty list and isEmpty return
            // true until new commands are added.
            mBuffer = null;
            }
        }

    private void addOrientedBoundary(BoundaryCommand boundary)
        {
        switch (boundary.getOrientation())
            {
            case TOP:
                {
                mTop.add(boundary);
                break;
                }
            case BOTTOM:
                {
                mBottom.add(boundary);
                break;
                }
            case LEFT:
                {
                mLeft.add(boundary);
                break;
                }
            case RIGHT:
                {
                mRight.add(boundary);
                break;
                }
            default:
                {
                // Any orientation other than the four named ones lands in this set.
                mOther.add(boundary);
                }
            }
        }

    /**
     * @return the borderBoxParent
     */
    public BoxView getBorderBoxParent()
        {
        return mBorderBoxParent;
        }

    /**
     * @return the final
     */
    @Override
    public List<BoundaryCommand> getFinal()
        {
        return mFinal;
        }

    public void setFinal(List<BoundaryCommand> finals)
        {
        mFinal = finals;
        }

    /**
     * @return the top
     */
    public Collection<BoundaryCommand> getTop()
        {
        return mTop;
        }

    /**
     * @return the bottom
     */
    public Collection<BoundaryCommand> getBottom()
        {
        return mBottom;
        }

    /**
     * @return the left
     */
    public Collection<BoundaryCommand> getLeft()
        {
        return mLeft;
        }

    /**
     * @return the right
     */
    public Collection<BoundaryCommand> getRight()
        {
        return mRight;
        }

    /**
     * @return the other
     */
    public Collection<BoundaryCommand> getOther()
        {
        return mOther;
        }

    /**
     * @return the borderBoxView
     */
    public BorderBoxView getBorderBoxView()
        {
        return mBorderBoxView;
        }

    /**
     * @param borderBoxView
     *            the borderBoxView to set
     */
    public void setBorderBoxView(BorderBoxView borderBoxView)
        {
        this.mBorderBoxView = borderBoxView;
        }

    @Override
    public void moveHorizontally(List<ParentedView> affected, List<Integer> shift)
        {
        // A final list takes precedence over the buffer, as in
        // DocumentBoundariesRegister.getBoundaries.
        List<BoundaryCommand> boundaries = (getFinal() == null) ? getBoundaries() : getFinal();
        if ((boundaries != null) && (boundaries.isEmpty() == false))
            {
            DimensionsContainer last = null;
            for (int i = 0; i < boundaries.size(); i++)
                {
                BoundaryCommand b = boundaries.get(i);
                ParentedView view = b.getAttachedTo();
                // The shift is looked up by the index of the matched view. For example, with
                // affected [P, Q] and shift [5, -3], a boundary attached to a child of Q moves its
                // x position by -3.
                int index = indexInAffected(affected, view);
                if (index > -1)
                    {
                    int distance = shift.get(index);
                    DimensionsContainer dc = b.getDimensionsContainer();
                    if (last != dc)
                        {
                        last = dc;
                        Point p = dc.getPosition();
                        dc.setPosition(Point.valueOf(p.getX() + distance, p.getY()));
                        }
                    }
                }
            }
        }

    /**
     * Climbs from the view through its parents and returns the index of the nearest one found in
     * the list, or -1 if the top of the chain is reached without a match.
     */
    private int indexInAffected(List<ParentedView> affected, ParentedView view)
        {
        while (view != null)
            {
            int idx = affected.indexOf(view);
            if (idx > -1)
                {
                return idx;
                }
            view = view.getParent();
            }
        return -1;
        }

    @Override
    public void moveHorizontally(List<ParentedView> affected, int shift)
        {
        List<BoundaryCommand> boundaries = (getFinal() == null) ? getBoundaries() : getFinal();
        if ((boundaries != null) && (boundaries.isEmpty() == false))
            {
            DimensionsContainer last = null;
            for (int i = 0; i < boundaries.size(); i++)
                {
                BoundaryCommand b = boundaries.get(i);
                ParentedView view = b.getAttachedTo();
                // Unlike the list variant, this one matches only the view the boundary is attached
                // to, not its parents.
                int index = affected.indexOf(view);
                if (index > -1)
                    {
                    DimensionsContainer dc = b.getDimensionsContainer();
                    if (last != dc)
                        {
                        last = dc;
                        Point p = dc.getPosition();
                        dc.setPosition(Point.valueOf(p.getX() + shift, p.getY()));
                        }
                    }
                }
            }
        }

    /**
     * Compares BoundaryCommand objects first by distance level, then by the position of the upper left
     * corner and finally by size.
     */
    static class DistanceComparator implements Comparator<BoundaryCommand>
        {
        @Override
        public int compare(BoundaryCommand o1, BoundaryCommand o2)
            {
            // Commands with a lower distance level sort first. Because each key is compared by
            // subtraction, the sign of the first non-zero difference decides the order.
            int diff = o1.getDistanceLevel() - o2.getDistanceLevel();
            if (diff != 0)
                {
                return diff;
                }
            diff = o1.getLeft() - o2.getLeft();
            if (diff != 0)
                {
                return diff;
                }
            diff = o1.getTop() - o2.getTop();
            if (diff != 0)
                {
                return diff;
                }
            diff = o1.getWidth() - o2.getWidth();
            if (diff != 0)
                {
                return diff;
                }
            return o1.getHeight() - o2.getHeight();
            }
        }
    }
