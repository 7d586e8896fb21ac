/*
 * Collects the boundary commands of a single region box and later sorts them by side. Boundaries
 * first go into a buffer, where they can be added or replaced in place. processBuffer then
 * calculates the dimensions of each active one, files it into one of five sets ordered by
 * DistanceComparator, and drops the buffer. A separately set final list, when present, replaces
 * the buffer as the input to the horizontal move methods. The region's parent box and an optional
 * border box view are also kept here.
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

public class FormattableBoundariesRegister implements BoundariesRegister {

    private final BoxView mBorderBoxParent;
    private BorderBoxView mBorderBoxView;
    /**
     * Null until the first boundary is added and again after processBuffer.
     */
    private List<BoundaryCommand> mBuffer;
    /**
     * The five side sets stay null until processBuffer has run, so their getters return null
     * before that.
     */
    private TreeSet<BoundaryCommand> mTop;
    private TreeSet<BoundaryCommand> mBottom;
    private TreeSet<BoundaryCommand> mLeft;
    private TreeSet<BoundaryCommand> mRight;
    private TreeSet<BoundaryCommand> mOther;
    private List<BoundaryCommand> mFinal;
    private final int mIdent;

    public FormattableBoundariesRegister(int ident, BoxView borderBoxParent) {
        mIdent = ident;
        mBorderBoxParent = borderBoxParent;
    }

    public int getIdent() {
        return mIdent;
    }

    @Override
    public void addBoundary(BoundaryCommand boundary) {
        if (boundary != null) {
            if (mBuffer == null) mBuffer = new ArrayList<BoundaryCommand>();
            mBuffer.add(boundary);
        }
    }

    @Override
    public boolean replaceBoundary(BoundaryCommand original, BoundaryCommand replacement) {
        if (mBuffer == null) return false;
        if (original != null) {
            // Replaces the original at the same index so the order of boundaries is kept; a null
            // replacement simply removes the original.
            int idx = mBuffer.indexOf(original);
            if (idx > -1) {
                mBuffer.remove(idx);
                if (replacement != null) mBuffer.add(idx, replacement);
                return true;
            }
        } else {
            // With a null original, a non-null replacement is appended at the end, and the method
            // still returns false.
            if (replacement != null) mBuffer.add(replacement);
        }
        return false;
    }

    @Override
    public List<BoundaryCommand> getBoundaries() {
        // Returns an empty list instead of null when nothing is buffered, so callers can iterate
        // without a null check.
        return mBuffer == null ? Collections.EMPTY_LIST : mBuffer;
    }

    @Override
    public boolean isEmpty() {
        return mBuffer == null || mBuffer.isEmpty();
    }

    void processBuffer() {
        mTop = new TreeSet<BoundaryCommand>(new DistanceComparator());
        mBottom = new TreeSet<BoundaryCommand>(new DistanceComparator());
        mLeft = new TreeSet<BoundaryCommand>(new DistanceComparator());
        mRight = new TreeSet<BoundaryCommand>(new DistanceComparator());
        mOther = new TreeSet<BoundaryCommand>(new DistanceComparator());
        if (mBuffer != null) {
            Iterator<BoundaryCommand> iterator = mBuffer.iterator();
            BoundaryCommand boundary;
            while (iterator.hasNext()) {
                boundary = iterator.next();
                // Inactive boundaries are dropped; they never reach any side set.
                if (boundary.isActive()) {
                    boundary.calculateDimensions();
                    addOrientedBoundary(boundary);
                }
            }
            // Clearing the buffer makes isEmpty() true and getBoundaries() empty from here on,
            // until new boundaries are added.
            mBuffer = null;
        }
    }

    private void addOrientedBoundary(BoundaryCommand boundary) {
        switch (boundary.getOrientation()) {
            case TOP: mTop.add(boundary); break;
            case BOTTOM: mBottom.add(boundary); break;
            case LEFT: mLeft.add(boundary); break;
            case RIGHT: mRight.add(boundary); break;
            // Orientations other than the four sides go into the "other" set.
            default: mOther.add(boundary);
        }
    }

    public BoxView getBorderBoxParent() {
        return mBorderBoxParent;
    }

    @Override
    public List<BoundaryCommand> getFinal() {
        return mFinal;
    }
    
    public void setFinal(List<BoundaryCommand> finals) {
        mFinal = finals;
    }
    
    public Collection<BoundaryCommand> getTop() {
        return mTop;
    }

    public Collection<BoundaryCommand> getBottom() {
        return mBottom;
    }

    public Collection<BoundaryCommand> getLeft() {
        return mLeft;
    }

    public Collection<BoundaryCommand> getRight() {
        return mRight;
    }

    public Collection<BoundaryCommand> getOther() {
        return mOther;
    }

    public BorderBoxView getBorderBoxView() {
        return mBorderBoxView;
    }

    public void setBorderBoxView(BorderBoxView borderBoxView) {
        mBorderBoxView = borderBoxView;
    }

    @Override
    public void moveHorizontally(List<ParentedView> affected, List<Integer> shift) {
        List<BoundaryCommand> boundaries = getFinal() == null ? getBoundaries(): getFinal();
        if (boundaries != null && !boundaries.isEmpty()) {
            DimensionsContainer last = null;
            BoundaryCommand b;
            DimensionsContainer dc;
            Point p;
            int index;
            int distance;
            for (int i = 0; i < boundaries.size(); i++) {
                b = boundaries.get(i);
                // The view or one of its ancestors must appear in affected; shift is read at that
                // same index, so both lists must run in parallel.
                index = indexInAffected(affected, b.getAttachedTo());
                if (index > -1) {
                    distance = shift.get(index);
                    dc = b.getDimensionsContainer();
                    // Each run of consecutive boundaries sharing a container moves that container
                    // once.
                    if (last != dc) {
                        last = dc;
                        p = dc.getPosition();
                        dc.setPosition(Point.valueOf(p.getX() + distance, p.getY()));
                    }
                }
            }
        }
    }

    /**
     * Walks up the parent chain, so a boundary attached to a nested view takes the shift of the
     * nearest affected ancestor; the result is -1 if the root is reached without a match.
     */
    private int indexInAffected(List<ParentedView> affected, ParentedView view) {
        int idx;
        while (view != null) {
            idx = affected.indexOf(view);
            if (idx > -1) return idx;
            view = view.getParent();
        }
        return -1;
    }

    @Override
    public void moveHorizontally(List<ParentedView> affected, int shift) {
        List<BoundaryCommand> boundaries = getFinal() == null ? getBoundaries(): getFinal();
        if (boundaries != null && !boundaries.isEmpty()) {
            DimensionsContainer last = null;
            BoundaryCommand b;
            DimensionsContainer dc;
            Point p;
            int index;
            for (int i = 0; i < boundaries.size(); i++) {
                b = boundaries.get(i);
                // Unlike the list variant, only the directly attached view is matched, not its
                // ancestors.
                index = affected.indexOf(b.getAttachedTo());
                if (index > -1) {
                    dc = b.getDimensionsContainer();
                    if (last != dc) {
                        last = dc;
                        p = dc.getPosition();
                        dc.setPosition(Point.valueOf(p.getX() + shift, p.getY()));
                    }
                }
            }
        }
    }

    /**
     * Orders by distance level, then left, top, width and height; since the side sets are
     * TreeSets, two boundaries equal on all five keys are kept only once.
     */
    static class DistanceComparator implements Comparator<BoundaryCommand> {

        @Override
        public int compare(BoundaryCommand o1, BoundaryCommand o2) {
            int diff = o1.getDistanceLevel() - o2.getDistanceLevel();
            if (diff != 0) return diff;

            diff = o1.getLeft() - o2.getLeft();
            if (diff != 0) return diff;

            diff = o1.getTop() - o2.getTop();
            if (diff != 0) return diff;

            diff = o1.getWidth() - o2.getWidth();
            if (diff != 0) return diff;

            return o1.getHeight() - o2.getHeight();
        }
    }
}
