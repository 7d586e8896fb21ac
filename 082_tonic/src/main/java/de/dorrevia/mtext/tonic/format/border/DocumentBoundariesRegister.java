/*
 * Holds one boundary register per region box and routes every BoundariesRegister call to the
 * register currently selected as "current". initRegionBox creates a register, gives it the next id
 * and makes it current; setCurrentBox switches between registers by id, and -1 selects none. Each
 * delegating method does nothing, returns null or reports empty when no box is current. The shift
 * and stretch methods edit the position or allowed size of the DimensionsContainers behind the
 * current box's boundaries, using its final list when one is set and its buffered list otherwise.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DocumentBoundariesRegister implements BoundariesRegister {

    private final List<FormattableBoundariesRegister> mRegisters;
    /**
     * Only ever incremented, and clear() does not reset it, so ids issued after a clear never
     * repeat earlier ones.
     */
    private int mIdCounter;
    private FormattableBoundariesRegister mCurrentBox;

    public DocumentBoundariesRegister() {
        mRegisters = new ArrayList<FormattableBoundariesRegister>();
    }

    public List<FormattableBoundariesRegister> getFormattableRegisters() {
        return mRegisters;
    }

    public void clear() {
        mRegisters.clear();
        mCurrentBox = null;
    }

    public int initRegionBox(BoxView parent) {
        mIdCounter++;
        mCurrentBox = new FormattableBoundariesRegister(mIdCounter, parent);
        mRegisters.add(mCurrentBox);
        return mIdCounter;
    }

    public void setCurrentBox(int regionBoxId) {
        // Reselecting the box that is already current skips the search.
        if (mCurrentBox != null && mCurrentBox.getIdent() == regionBoxId) {
            return;
        }
        if (regionBoxId == -1) {
            mCurrentBox = null;
            return;
        }
        // Searches from the newest register backwards, so the most recently created box with this
        // id wins; an unknown id leaves the current box unchanged.
        for (int i = mRegisters.size() - 1; i >= 0; i--) {
            FormattableBoundariesRegister reg = mRegisters.get(i);
            if (reg.getIdent() == regionBoxId) {
                mCurrentBox = reg;
                return;
            }
        }
    }

    public int getCurrentBox() {
        return mCurrentBox == null ? -1 : mCurrentBox.getIdent();
    }

    @Override
    public void addBoundary(BoundaryCommand boundary) {
        if (mCurrentBox != null) mCurrentBox.addBoundary(boundary);
    }

    @Override
    public boolean replaceBoundary(BoundaryCommand original, BoundaryCommand replacement) {
        if (mCurrentBox != null) return mCurrentBox.replaceBoundary(original, replacement);
        return false;
    }

    @Override
    public List<BoundaryCommand> getBoundaries() {
        if (mCurrentBox != null) {
            // Prefers the final list once it has been set, so shifting after finalisation edits
            // the final boundaries instead of the buffer.
            return mCurrentBox.getFinal() == null ? mCurrentBox.getBoundaries(): mCurrentBox.getFinal();
        }
        return null;
    }
    
    @Override
    public List<BoundaryCommand> getFinal() {
        return mCurrentBox == null ? null : mCurrentBox.getFinal();
    }

    @Override
    public boolean isEmpty() {
        if (mCurrentBox != null) return mCurrentBox.isEmpty();
        return true;
    }

    @Override
    public void moveHorizontally(List<ParentedView> affected, List<Integer> shift) {
        if (mCurrentBox != null) {
            mCurrentBox.moveHorizontally(affected, shift);
        }
    }

    @Override
    public void moveHorizontally(List<ParentedView> affected, int shift) {
        if (mCurrentBox != null) {
            mCurrentBox.moveHorizontally(affected, shift);
        }
    }

    public void shiftVertically(int from, int to, int distance) {
        List<BoundaryCommand> boundaries = getBoundaries();
        if (boundaries != null) {
            // Only the upper bound is clamped to the list size; from is used as given.
            to = Math.min(to, boundaries.size());
            DimensionsContainer last = null;
            BoundaryCommand b;
            DimensionsContainer dc;
            Point p;
            for (int i = from; i < to; i++) {
                b = boundaries.get(i);
                dc = b.getDimensionsContainer();
                // Consecutive boundaries sharing one container move it only once; if the same
                // container reappears after a different one, it is moved again (containers A,A,B,A
                // are moved A, B, A).
                if (last != dc) {
                    last = dc;
                    p = dc.getPosition();
                    dc.setPosition(Point.valueOf(p.getX(), p.getY() + distance));
                }
            }
        }
    }

    public void shiftHorizontally(int from, int to, int distance) {
        List<BoundaryCommand> boundaries = getBoundaries();
        if (boundaries != null) {
            to = Math.min(to, boundaries.size());
            DimensionsContainer last = null;
            BoundaryCommand b;
            DimensionsContainer dc;
            Point p;
            for (int i = from; i < to; i++) {
                b = boundaries.get(i);
                dc = b.getDimensionsContainer();
                if (last != dc) {
                    last = dc;
                    p = dc.getPosition();
                    dc.setPosition(Point.valueOf(p.getX() + distance, p.getY()));
                }
            }
        }
    }

    public void stretchVertically(int from, int to, 
    		Set<ParentedView> stretchedViews, int distance) {
        List<BoundaryCommand> boundaries = getBoundaries();
        if (boundaries != null) {
            to = Math.min(to, boundaries.size());
            DimensionsContainer last = null;
            DimensionsContainer dc;
            BoundaryCommand b;
            for (int i = from; i < to; i++) {
                b = boundaries.get(i);
                // Only boundaries attached directly to a view in the set are stretched.
                if (stretchedViews.contains(b.getAttachedTo())) {
                    dc = b.getDimensionsContainer();
                    if (last != dc) {
                        last = dc;
                        // Widens the allowed width up to the attached view's width and adds
                        // distance to the allowed height, e.g. view width 500 and allowed width
                        // 480 give +20 wide and +distance high.
                        dc.addAllowedSize(b.getAttachedTo().getWidth() - dc.getAllowedWidth(), distance);
                    }
                }
            }
        }
    }
}
