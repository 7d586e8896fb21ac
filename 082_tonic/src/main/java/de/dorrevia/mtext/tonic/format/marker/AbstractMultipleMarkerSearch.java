package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class of search strategies retrieving n markers.
 */
abstract class AbstractMultipleMarkerSearch extends AbstractMarkerSearch
{
    /**
     * The marker ref marker whose position is used as reference during
     * the search for markers.
     */
    private final MarkerRefCommand mMarkerRef;

    /**
     * Creates a new instance using the given list of command and the given marker ref
     * marker.
     *
     * @param elements the list of commands to iterate through.
     * @param retrieveMarker the marker ref marker that has been used to determine which
     *                       reference markers have been referred.
     */
    AbstractMultipleMarkerSearch(List<Command<?>> elements, MarkerRefCommand retrieveMarker)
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
        // indexOf relies on equals and returns -1 when the ref is not in the list.
        return mElements.indexOf(mMarkerRef);
    }

    /**
     * Collects all matching markers instead of returning only the first one.
     */
    @Override
    public MarkerCommand[] search()
    {
        initIndex();
        MarkerCommand evaluated;
        // Unlike the base search, matches are collected and the iteration continues past the first
        // one.
        ArrayList<MarkerCommand> result = new ArrayList<MarkerCommand>();
        while ((evaluated = next()) != null)
        {
            if (match(evaluated))
            {
                result.add(evaluated);
            }
            // The index advances after every marker, matched or not, so each marker is evaluated
            // exactly once.
            moveIndex();
        }

        // This is never null. No match gives an empty array, whereas the single-result search
        // returns null.
        return (result.toArray(new MarkerCommand[result.size()]));
    }
}
