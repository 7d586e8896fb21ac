/*
 * Keeps a list of per-region boundary registers plus one selected "current" register, and forwards
 * each BoundariesRegister call to that register. When nothing is selected, the calls do nothing or
 * return null, true or false. initRegionBox creates a register under the next id and selects it.
 * setCurrentBox switches the selection by id, and -1 clears it. The shift and stretch methods walk
 * an index range of the current register's list, which is its final list once one is set and its
 * buffered list before that, and adjust each run of consecutive boundaries that share a dimensions
 * container only once.
 */
package de.dorrevia.mtext.tonic.format.border;

import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.view.BoxView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DocumentBoundariesRegister implements BoundariesRegister
    {
    private final List<FormattableBoundariesRegister> mRegisters;
    /**
     * clear() does not reset this counter, so ids handed out after a clear never repeat earlier
     * ones.
     */
    private int mIdCounter;
    private FormattableBoundariesRegister mCurrentBox;

    public DocumentBoundariesRegister()
        {
        mRegisters = new ArrayList<FormattableBoundariesRegister>();
        }

    public List<FormattableBoundariesRegister> getFormattableRegisters()
        {
        return mRegisters;
        }

    public void clear()
        {
        mRegisters.clear();
        mCurrentBox = null;
        }

    public int initRegionBox(BoxView parent)
        {
        // The counter is incremented before use, so the first id is 1 and 0 is never issued. That
        // leaves -1 free as the "no box" marker that setCurrentBox and getCurrentBox use.
        mIdCounter++;

        mCurrentBox = new FormattableBoundariesRegister(mIdCounter, parent);
        mRegisters.add(mCurrentBox);
        return mIdCounter;
        }

    public void setCurrentBox(int regionBoxId)
        {
        // Returning early keeps the current selection without scanning the list when the id
        // already matches.
        if ((mCurrentBox != null) && (mCurrentBox.getIdent() == regionBoxId))
            {
            // Nothing to do.
            return;
            }

        if (regionBoxId == -1)
            {
            mCurrentBox = null;
            return;
            }

        // The search runs from the newest register backwards. If no register carries the id, the
        // current box is left unchanged, not cleared.
        for (int i = mRegisters.size() - 1; i >= 0; i--)
            {
            FormattableBoundariesRegister reg = mRegisters.get(i);
            if (reg.getIdent() == regionBoxId)
                {
                mCurrentBox = reg;
                return;
                }
            }
        }

    public int getCurrentBox()
        {
        return (mCurrentBox == null) ? -1 : mCurrentBox.getIdent();
        }

    @Override
    public void addBoundary(BoundaryCommand boundary)
        {
        if (mCurrentBox != null)
            {
            mCurrentBox.addBoundary(boundary);
            }
        }

    @Override
    public boolean replaceBoundary(BoundaryCommand original, BoundaryCommand replacement)
        {
        if (mCurrentBox != null)
            {
            return mCurrentBox.replaceBoundary(original, replacement);
            }
        return false;
        }

    @Override
    public List<BoundaryCommand> getBoundaries()
        {
        if (mCurrentBox != null)
            {
            // Once the current register has a final list, that list replaces the buffered one for
            // every caller of getBoundaries, including the shift and stretch methods below.
            return (mCurrentBox.getFinal() == null)
                ? mCurrentBox.getBoundaries()
                : mCurrentBox.getFinal();
            }
        return null;
        }

    @Override
    public List<BoundaryCommand> getFinal()
        {
        return (mCurrentBox == null) ? null : mCurrentBox.getFinal();
        }

    @Override
    public boolean isEmpty()
        {
        if (mCurrentBox != null)
            {
            return mCurrentBox.isEmpty();
            }

        return true;
        }

    @Override
    public void moveHorizontally(List<ParentedView> affected, List<Integer> shift)
        {
        if (mCurrentBox != null)
            {
            mCurrentBox.moveHorizontally(affected, shift);
            }
        }

    @Override
    public void moveHorizontally(List<ParentedView> affected, int shift)
        {
        if (mCurrentBox != null)
            {
            mCurrentBox.moveHorizontally(affected, shift);
            }
        }

    public void shiftVertically(int from, int to, int distance)
        {
        List<BoundaryCommand> boundaries = getBoundaries();
        if (boundaries != null)
            {
            // Only the upper bound is clamped to the list size, so callers must pass a
            // non-negative from. For example, from 2 and to 10 on a five-element list visits
            // indexes 2 to 4.
            to = Math.min(to, boundaries.size());
            DimensionsContainer last = null;
            for (int i = from; i < to; i++)
                {
                BoundaryCommand b = boundaries.get(i);
                DimensionsContainer dc = b.getDimensionsContainer();
                // Containers are compared by identity, and only the previous one is remembered.
                // Boundaries that share one container must therefore sit next to each other for it
                // to move once: containers x, x, y, x move x twice.
                if (last != dc)
                    {
                    last = dc;
                    Point p = dc.getPosition();
                    dc.setPosition(Point.valueOf(p.getX(), p.getY() + distance));
                    }
                }
            }
        }

    public void shiftHorizontally(int from, int to, int distance)
        {
        List<BoundaryCommand> boundaries = getBoundaries();
        if (boundaries != null)
            {
            to = Math.min(to, boundaries.size());
            DimensionsContainer last = null;
            for (int i = from; i < to; i++)
                {
                BoundaryCommand b = boundaries.get(i);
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

    public void stretchVertically(int from, int to, Set<ParentedView> stretchedViews, int distance)
        {
        List<BoundaryCommand> boundaries = getBoundaries();
        if (boundaries != null)
            {
            to = Math.min(to, boundaries.size());
            DimensionsContainer last = null;
            for (int i = from; i < to; i++)
                {
                BoundaryCommand b = boundaries.get(i);
                // Only boundaries attached directly to a view in the set are stretched; parents of
                // the attached view are not consulted.
                if (stretchedViews.contains(b.getAttachedTo()))
                    {
                    DimensionsContainer dc = b.getDimensionsContainer();
                    if (last != dc)
                        {
                        last = dc;
                        // The first argument is the gap between the attached view's width and the
                        // container's current allowed width, and the second is the vertical
                        // distance.
                        dc.addAllowedSize(b.getAttachedTo().getWidth() - dc.getAllowedWidth(), distance);
                        }
                    }
                }
            }
        }
    }
