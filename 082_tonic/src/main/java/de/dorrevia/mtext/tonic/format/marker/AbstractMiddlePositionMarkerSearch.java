package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;

import java.util.List;

/**
 * This class is used a base class of strategy implementations that
 * should search at same position as a MarkerRefCommand object
 * for markers in a page by means of class name.
 */
abstract class AbstractMiddlePositionMarkerSearch extends AbstractMarkerSearch
{
    /**
     * The marker-ref marker that has been retrieved.
     */
    private final MarkerRefCommand mMarkerRef;

    /**
     * Creates and initializes a new instance using the given list and marker ref.
     *
     * @param elements the list of contents to evaluate.
     * @param retrieveMarker the marker ref that has been retrieved.
     */
    AbstractMiddlePositionMarkerSearch(List elements, MarkerRefCommand retrieveMarker)
    {
        // The searched name comes from the marker the ref points to, so only markers with that
        // same name match.
        super(elements, retrieveMarker.getMarker().getName());
        mMarkerRef = retrieveMarker;
    }

    /**
     * Gives access to the index of the marker ref that has been using
     * for creating this instance.
     *
     * @return the index of the marker ref that has been used.
     */
    int getMarkerRefIndex()
    {
        // indexOf relies on equals and returns -1 when the ref is not in the list. It is computed
        // on every call.
        return mElements.indexOf(mMarkerRef);
    }
}
