package de.dorrevia.mtext.tonic.format.marker;

import java.util.List;

/**
 * This class retrieves the last marker matching a specific criterion.<p>
 * If you need to follow another criteria than class relations, you need
 * to implement a class from {@link AbstractMarkerSearch}!
 */
class LastMarkerSearchStrategy extends AbstractMarkerSearch
{
    /**
     * Creates a new instance using given list and searched class name.
     *
     * @param elements to search for markers.
     * @param searchedClassName class name of the searched marker.
     */
    LastMarkerSearchStrategy(List elements, String searchedClassName)
    {
        super(elements, searchedClassName);
    }

    /* (non-Javadoc)
     * @see AbstractMarkerSearch#initIndex()
     */
    @Override
    void initIndex()
    {
        // Starts at the last element. An empty list gives -1, which isValidIndex rejects, so the
        // search returns null.
        mCurrentIndex = mElements.size() - 1;
    }

    /* (non-Javadoc)
     * @see AbstractMarkerSearch#moveIndex()
     */
    @Override
    void moveIndex()
    {
        // A backward walk, so the first match found is the one nearest the list end.
        mCurrentIndex--;
    }
}
