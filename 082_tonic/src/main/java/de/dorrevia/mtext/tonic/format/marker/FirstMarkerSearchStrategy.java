package de.dorrevia.mtext.tonic.format.marker;

import java.util.List;

/**
 * This class retrieves the first marker matching a specific criterion.<p>
 * If you need to follow another criteria than class relations, you need
 * to implement a class from {@link AbstractMarkerSearch}!
 */
class FirstMarkerSearchStrategy extends AbstractMarkerSearch
{
    /**
     * Creates a new instance using given list and searched class name.
     *
     * @param elements to search for markers.
     * @param searchedClassName class name of the searched marker.
     */
    public FirstMarkerSearchStrategy(List elements, String searchedClassName)
    {
        super(elements, searchedClassName);
    }

    /* (non-Javadoc)
     * @see AbstractMarkerSearch#initIndex()
     */
    @Override
    void initIndex()
    {
        // A forward walk from index 0, so the base search returns the match nearest the list
        // start. An empty list yields null.
        mCurrentIndex = 0;
    }

    /* (non-Javadoc)
     * @see AbstractMarkerSearch#moveIndex()
     */
    @Override
    void moveIndex()
    {
        // Forward step; the base bounds check stops it at the list size.
        mCurrentIndex++;
    }
}
