package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;

/**
 * The implementation of a location list used by a preview page to describe
 * all locations to which it shall be scrolled
 */
public class PreviewPageLocationListImpl extends PreviewPageLocationList
{
    
    private ArrayList mLocations;
    
    /**
     * Add another location to this list.
     */
    @SuppressWarnings("unchecked")
    void add(PreviewPageLocation value)
    {
        // The list is created on the first add; until then getCount returns 0.
        if (mLocations == null)
        {
            mLocations = new ArrayList();
        }
        mLocations.add(value);
    }

    /**
     * @see PreviewPageLocationList#getCount()
     */
    public int getCount()
    {
        return mLocations == null?0:mLocations.size();
    }

    /**
     * @see PreviewPageLocationList#get(int)
     */
    public PreviewPageLocation get(int index)
    {
        if (mLocations == null)
        {
            // Matches the exception type ArrayList throws, so an empty list behaves like an
            // out-of-range index.
            throw new IndexOutOfBoundsException("Index out of bounds " + index);
        }
        // The cast holds because add only accepts PreviewPageLocation.
        return (PreviewPageLocation)mLocations.get(index);
    }
}
