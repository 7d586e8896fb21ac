package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;

import java.util.List;

/**
 * This class retrieves all markers that are situated in front of the
 * MarkerRefCommand object that has been used to initiate the marker
 * search.
 */
class AllBeforeMarkerSearchStrategy extends AbstractMultipleMarkerSearch
{
    /**
     * The index of the marker ref operation that has been used for searching.
     */
    private final int mEndIndex;

    /**
     * Creates a new instance using the given list of commands and the given marker ref
     * marker to determine which kind of markers should be searched.
     *
     * @param elements the list of commands to iterate through.
     * @param retrieveMarker the marker ref marker that has been used to determine which
     *                       reference markers have been referred.
     */
    AllBeforeMarkerSearchStrategy(List<Command<?>> elements, MarkerRefCommand retrieveMarker)
    {
        super(elements, retrieveMarker);
        // The ref's index is captured once at construction. If the ref is not in the list, the
        // index is -1, so no position is valid and the search returns an empty array.
        mEndIndex = getMarkerRefIndex();
    }

    //------------------------------------------------------------------------

    /*
     * @see AbstractMarkerSearch#initIndex()
     */
    @Override
    void initIndex()
    {
        mCurrentIndex = 0;
    }

    /*
     * @see AbstractMarkerSearch#moveIndex()
     */
    @Override
    void moveIndex()
    {
        mCurrentIndex++;
    }

    /**
     * Tests whether the current index is in a valid range, that means
     * currentIndex < index of the marker ref.
     *
     * @return true if the current index is valid, false otherwise.
     */
    @Override
    protected boolean isValidIndex()
    {
        // This replaces the base bounds check. The ref's own position is excluded, and since the
        // index starts at 0 and only grows, no lower bound is needed.
        return (mCurrentIndex < mEndIndex);
    }
}
