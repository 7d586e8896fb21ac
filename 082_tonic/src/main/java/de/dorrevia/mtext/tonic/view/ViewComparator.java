/*
 * Walks two BoxView trees in parallel and reports differences to the IViewChangeHandler as
 * modified, added or removed views. Absolute positions are built by adding each child's relative
 * position to its parent's. Children are paired in order, and the difference in child counts
 * decides whether a mismatch is read as an addition, a removal or a replacement. shouldContinue is
 * checked before each step so the handler can stop the walk early.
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
		// The roots' own positions serve as the starting absolute positions.
		compare(v1.getPosition(), v1, v2.getPosition(), v2);
	}

	private <T extends ParentedView> void compare(Point absPos1, BoxView<T> v1, Point absPos2, BoxView<T> v2)
	{
		// A box counts as modified if its position, its size or its background color differs; its
		// children are compared either way unless the handler asks to stop.
		if (!comparePosition(v1,v2) || !compareSize(v1,v2) || !compareProperties(v1, v2, BackgroundBorderProperties.BACKGROUND_COLOR))
			mHandler.viewModified(absPos1, v1, absPos2, v2);

		if (mHandler.shouldContinue())
		{
			int size1 = v1.getChildCount();
			int size2 = v2.getChildCount();
			// Surplus of children in the second view, for example 3 and 5 children give 2, so up
			// to two mismatches are read as additions before falling back to replacements.
			int diff = size2 - size1;
			
			Iterator<T> it1 = v1.getChildren().iterator();
			Iterator<T> it2 = v2.getChildren().iterator();
			
			compareChildren(absPos1, it1, absPos2, it2, diff);
		}
	}

	/**
	 * A null child or relative position keeps the current point, and a zero offset also keeps it
	 * so that no new Point is created; for example (10,20) plus (5,0) gives (15,20).
	 */
	private Point addPosition(Point current, ParentedView child)
	{
		if (child == null) return current;
		
		Point relPos = child.getPosition();
		
		if (relPos == null) return current;
		if (current == null) return relPos;
		if (relPos.getX()==0 && relPos.getY()==0) return current;
		
		return Point.valueOf(current.getX() + relPos.getX(), current.getY()+relPos.getY());
	}
	
	private <T extends ParentedView> void compareChildren(Point absPos1, Iterator<T> it1, Point absPos2, Iterator<T> it2, int diff)
	{
		T child1 = null, child2 = null;
		// A false flag holds the child from the previous round instead of taking the next one from
		// that iterator.
		boolean inc1 = true, inc2 = true;
		
		// The loop also runs while child1 is held, even when it1 is exhausted.
		while ((it1.hasNext() || !inc1) && mHandler.shouldContinue())
		{
			if (inc1) child1 = it1.next();
			
			// Once the second list is used up, every remaining child of the first list is reported
			// as removed.
			if (!it2.hasNext() && inc2)
			{
				mHandler.viewRemoved(addPosition(absPos1, child1), child1);
				inc1 = true;
				continue;
			}
			else if (inc2) child2 = it2.next();
			
			// A matching class counts as a pair, for example [A,B] against [A,X,B] with diff 1: A
			// pairs, then B against X reports X added and holds B, and then B pairs with B; pairs
			// that are neither BoxView nor ContentView are not reported.
			if (child1 != null && child2 != null && child1.getClass().equals(child2.getClass()))
			{
				if (child1 instanceof BoxView)
				{
					BoxView boxChild1 = (BoxView)child1;
					BoxView boxChild2 = (BoxView)child2;
					compare(addPosition(absPos1,child1), boxChild1, addPosition(absPos2, child2), boxChild2);
				}
				else if (child1 instanceof ContentView)
				{
					ContentView contentChild1 = (ContentView)child1;
					ContentView contentChild2 = (ContentView)child2;
					compare(addPosition(absPos1,child1), contentChild1, addPosition(absPos2,child2), contentChild2);
				}
				inc1 = true; inc2 = true;
			}
			else
			{
				if (diff < 0)
				{
					// child1 was removed: advance in the first list, keep child2
					mHandler.viewRemoved(addPosition(absPos1,child1), child1);
					inc2 = false; inc1 = true; diff++;
				}
				else if (diff > 0) 
				{
					// child2 was added: advance in the second list, keep child1
					mHandler.viewAdded(addPosition(absPos2,child2), child2);
					inc1 = false; inc2 = true; diff--;
				}
				else
				{
					// no balance left: child1 was replaced by child2, advance in both lists
					mHandler.viewRemoved(addPosition(absPos1,child1), child1);
					mHandler.viewAdded(addPosition(absPos2,child2), child2);
					inc1 = true; inc2 = true;
				}
			}
		}
		
		// Children left in the second list after the loop are reported as added.
		while (it2.hasNext() && mHandler.shouldContinue())
		{
			child2 = it2.next();
			mHandler.viewAdded(addPosition(absPos2,child2), child2);
		}
	}
	
	private void compare(Point absPos1, ContentView v1, Point absPos2, ContentView v2)
	{
		// Content views also differ when their values differ, where the values are taken with
		// getValue(false) and compared with equals.
		if (!comparePosition(v1,v2) ||
			!compareSize(v1,v2) || 
			!compareProperties(v1,v2,BackgroundBorderProperties.BACKGROUND_COLOR) ||
			!v1.getValue(false).equals(v2.getValue(false)))
		{
			mHandler.viewModified(absPos1, v1, absPos2, v2);
		}
	}

	private boolean comparePosition(ParentedView v1, ParentedView v2)
	{
		// Two null positions count as equal, and a single null counts as a difference.
		Point p1 = v1.getPosition();
		Point p2 = v2.getPosition();
		
		if (p1 == null) 
			return p2 == null;
		
		return p1.equals(p2);
	}
	
	private boolean compareSize(ParentedView v1, ParentedView v2)
	{
		Point p1 = v1.getSize();
		Point p2 = v2.getSize();
		
		if (p1 == null) 
			return p2 == null;
		
		return p1.equals(p2);
	}
	
	private <T, X extends PropertyGroup> boolean compareProperties(ParentedView v1, ParentedView v2, Property<T, X> property)
	{
		T p1 = v1.getProperty(property);
		T p2 = v2.getProperty(property);
		
		if (p1 == null) 
			return p2 == null;
		
		return p1.equals(p2);
	}
}
