/*
 * Ordered container for ParentedView children, with adding at the end or at an index, removal by
 * index, and queries for count, position, membership and both ends.
 */
package de.dorrevia.mtext.tonic.view;

public interface ViewCollection<C extends ParentedView>
{
	public void addChild(C child);
	public void addChild(int index, C child);
	public void removeChild(int index);
	public int getChildCount();
	public C getChild(int childIndex);
	public int getChildIndex(C child);
	public Iterable<C> getChildren();
	public boolean isEmpty();
	public boolean contains(C child);
	public C getFirstChild();
	public C getLastChild();
}
