package de.dorrevia.mtext.editor.ui;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is the basic, abstract status line. It contains a list of components
 * that are displayed aligned from the left or right side of the status line.
 */
public abstract class StatusLine
{

    // Alignments to the left or to the right side
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;

    // List of status components
    private final ArrayList mComponentsList = new ArrayList();

    // Data about an aligned component
    static class AlignedComponent
    {
        private final IStatusLineComponent mComponent;
        private final int mAlign;

        public AlignedComponent(IStatusLineComponent comp, int align)
        {
            mComponent = comp;
            mAlign = align;
        }

        public IStatusLineComponent getComponent()
        {
            return mComponent;
        }

        public int getAlignment()
        {
            return mAlign;
        }
    }

    /**
     * Add a new status line component that is aligned at the given position.
     *
     * @param component the new status line component to be added
     * @param align the alignment of the component
     */
    public void addComponent(IStatusLineComponent component, int align)
    {
        AlignedComponent ac = new AlignedComponent(component, align);
        mComponentsList.add(ac);
    }

    /**
     * Remove a status line component.
     *
     * @param component the status line component to be removed
     */
    public void removeComponent(IStatusLineComponent component)
    {
        Iterator it = mComponentsList.iterator();
        while (it.hasNext())
        {
            AlignedComponent ac = (AlignedComponent) it.next();
            // Matches by equals() and removes only the first matching entry.
            if (ac.getComponent().equals(component))
            {
                // Removing through the list rather than the iterator works only because the loop
                // breaks right away. Continuing would make the iterator throw
                // ConcurrentModificationException.
                mComponentsList.remove(ac);
                break;
            }
        }
    }

    /**
     * Get an iterator over all status line components of this status line.
     *
     * @return iterator over AlignedComponent objects
     */
    public Iterator getComponentIterator()
    {
        // The iterator runs over the live list, so adding or removing components while iterating
        // fails fast.
        return mComponentsList.iterator();
    }

    public AlignedComponent getComponent(int index)
	{
		// The index follows insertion order. An out-of-range index throws
		// IndexOutOfBoundsException.
		return  (AlignedComponent) mComponentsList.get(index);
	}

    /**
     * Get the status line height in pixels. The status line may keep the height
     * value up-to-date and may return it quickly.
     *
     * @return the height of the status line in pixels
     */
    public abstract int getStatusLineHeight();

	/**
	 * Refresh the status line.
	 * 
	 */
	public void refresh()
	{
		// Update all status line components
		Iterator it = getComponentIterator();
		// Components are refreshed in the order they were added.
		while (it.hasNext())
		{
			IStatusLineComponent component = ((AlignedComponent) it.next()).getComponent();
			component.refresh();
		}
	}

    /**
     * Dispose the status line and all of its components.
     *
     */
    void dispose()
    {
    	// Dispose all components by removing them
        mComponentsList.clear();
    }
}
