/*
 * Walks two box-view trees side by side and reports differences to an IViewChangeHandler. A view
 * counts as modified when its position, size or background color differs, and a content view also
 * when its value differs. Children that cannot be paired are reported as removed or added.
 * Absolute positions are built by adding each child's relative position to its parent's. The
 * handler's shouldContinue is checked before descending and before each child step, so the handler
 * can stop the walk early.
 */
package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Iterator;

public class ViewComparator
{
    private IViewChangeHandler mHandler;

    public ViewComparator(IViewChangeHandler handler)
    {
        mHandler = handler;
    }

    public <T extends ParentedView> void compare(BoxView<T> v1, BoxView<T> v2)
    {
        // The roots' own positions are used as the starting absolute positions.
        compare(v1.getPosition(), v1, v2.getPosition(), v2);
    }

    private <T extends ParentedView> void compare(Point absPos1, BoxView<T> v1, Point absPos2, BoxView<T> v2)
    {
        if (!comparePosition(v1, v2) || !compareSize(v1, v2)
                || !compareProperties(v1, v2, BackgroundBorderProperties.BACKGROUND_COLOR))
        {
            mHandler.viewModified(absPos1, v1, absPos2, v2);
        }

        // Children are still compared when the box itself was reported modified; only
        // shouldContinue stops the descent.
        if (mHandler.shouldContinue())
        {
            int size1 = v1.getChildCount();
            int size2 = v2.getChildCount();
            // Positive when v2 has more children; it bounds how many unmatched children
            // compareChildren may treat as plain insertions or deletions.
            int diff = size2 - size1;
            Iterator<T> it1 = v1.getChildren().iterator();
            Iterator<T> it2 = v2.getChildren().iterator();

            compareChildren(absPos1, it1, absPos2, it2, diff);
        }
    }

    private Point addPosition(Point current, ParentedView child)
    {
        if (child == null)
        {
            return current;
        }

        Point relPos = child.getPosition();

        if (relPos == null)
        {
            return current;
        }

        if (current == null)
        {
            return relPos;
        }

        // A zero offset returns current unchanged instead of building a new Point; otherwise,
        // e.g., current (10,20) plus relative (5,0) gives (15,20).
        if (relPos.getX() == 0 && relPos.getY() == 0)
        {
            return current;
        }

        return Point.valueOf(current.getX() + relPos.getX(), current.getY() + relPos.getY());
    }

    /**
     * inc1 and inc2 say whether the next pass takes a new child from it1 or it2; a false flag
     * keeps the current child pending so it can be paired with a later child of the other list.
     */
    private <T extends ParentedView> void compareChildren(Point absPos1, Iterator<T> it1, Point absPos2,
            Iterator<T> it2, int diff)
    {
        T child1 = null;
        T child2 = null;
        boolean inc1 = true;
        boolean inc2 = true;
        while ((it1.hasNext() || !inc1) && mHandler.shouldContinue())
        {
            if (inc1)
            {
                child1 = (T) it1.next();
            }

            // Once v2 has no children left and none is pending, every remaining v1 child is
            // reported removed.
            if (!it2.hasNext() && inc2)
            {
                mHandler.viewRemoved(addPosition(absPos1, child1), child1);
            }
            else
            {
                if (inc2)
                {
                    child2 = (T) it2.next();
                }

                // Children pair only when they are of the same class; a pair that is neither
                // BoxView nor ContentView counts as matched without any check.
                if ((child1 != null) && (child2 != null) && child1.getClass().equals(child2.getClass()))
                {
                    if (child1 instanceof BoxView)
                    {
                        compare(addPosition(absPos1, child1), (BoxView) child1, addPosition(absPos2, child2),
                                (BoxView) child2);
                    }
                    else
                    {
                        if (child1 instanceof ContentView)
                        {
                            compare(addPosition(absPos1, child1), (ContentView) child1, addPosition(absPos2, child2),
                                    (ContentView) child2);
                        }
                    }

                    inc2 = inc1 = true;
                }
                else
                {
                    // Example: v1 [A,B], v2 [A,X,B] with X of another class, diff 1; A pairs, then
                    // B meets X, X is added and B is kept, diff becomes 0, and B then pairs with
                    // B. Once diff is 0, a mismatch is reported as a removal plus an addition.
                    if (diff < 0)
                    {
                        mHandler.viewRemoved(addPosition(absPos1, child1), child1);
                        inc1 = true;
                        inc2 = false;
                        diff++;
                    }
                    else
                    {
                        if (diff > 0)
                        {
                            mHandler.viewAdded(addPosition(absPos2, child2), child2);
                            inc1 = false;
                            inc2 = true;
                            diff--;
                        }
                        else
                        {
                            mHandler.viewRemoved(addPosition(absPos1, child1), child1);
                            mHandler.viewAdded(addPosition(absPos2, child2), child2);
                            inc2 = inc1 = true;
                        }
                    }
                }
            }
        }

        // v2 children left after v1 is used up are reported as added.
        while (it2.hasNext() && mHandler.shouldContinue())
        {
            T next = it2.next();
            mHandler.viewAdded(addPosition(absPos2, next), next);
        }
    }

    private void compare(Point absPos1, ContentView v1, Point absPos2, ContentView v2)
    {
        // Besides the box checks, a content view is compared on getValue(false), so text changes
        // count as modifications.
        if (!comparePosition(v1, v2) || !compareSize(v1, v2)
                || !compareProperties(v1, v2, BackgroundBorderProperties.BACKGROUND_COLOR)
                || !v1.getValue(false).equals(v2.getValue(false)))
        {
            mHandler.viewModified(absPos1, v1, absPos2, v2);
        }
    }

    /**
     * Two null positions count as equal and a null against a non-null position as different;
     * compareSize and compareProperties follow the same rule.
     */
    private boolean comparePosition(ParentedView v1, ParentedView v2)
    {
        Point p1 = v1.getPosition();
        Point p2 = v2.getPosition();

        if (p1 == null)
        {
            if (p2 == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return p1.equals(p2);
    }

    private boolean compareSize(ParentedView v1, ParentedView v2)
    {
        Point p1 = v1.getSize();
        Point p2 = v2.getSize();

        if (p1 == null)
        {
            if (p2 == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return p1.equals(p2);
    }

    private <T, X extends PropertyGroup> boolean compareProperties(ParentedView v1, ParentedView v2,
            Property<T, X> property)
    {
        T p1 = v1.getProperty(property);
        T p2 = v2.getProperty(property);

        if (p1 == null)
        {
            if (p2 == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return p1.equals(p2);
    }
}
