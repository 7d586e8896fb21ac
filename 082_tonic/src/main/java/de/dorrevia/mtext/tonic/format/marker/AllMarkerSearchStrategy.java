package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;

import java.util.List;

/**
 * This class retrieves all markers in a list of contents that are
 * containing class information.
 */
class AllMarkerSearchStrategy extends AbstractMultipleMarkerSearch
{
    /**
     * Creates a new instance initialized using given list and marker ref marker.
     *
     * @param elements the list of contents to evaluate.
     * @param retrieveMarker the marker ref marker used to initiate the marker search.
     */
    AllMarkerSearchStrategy(List<Command<?>> elements, MarkerRefCommand retrieveMarker)
    {
        super(elements, retrieveMarker);
    }

    /* (non-Javadoc)
     * @see AbstractMarkerSearch#initIndex()
     */
    @Override
    void initIndex()
    {
        // The whole list is scanned regardless of where the marker ref sits. The ref only supplies
        // the searched name.
        mCurrentIndex = 0;
    }

    /* (non-Javadoc)
     * @see AbstractMarkerSearch#moveIndex()
     */
    @Override
    void moveIndex()
    {
        // Forward walk; the base bounds check ends it at the list size.
        mCurrentIndex++;
    }
}
