package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;

import java.util.List;

/**
 * This class is used a base class of strategy implementations that
 * should search for markers in a page by means of class name.
 */
abstract class AbstractMarkerSearch implements SearchStrategy<MarkerCommand>
{
    /**
     * The list of commands from which markers should be retrieved.
     */
    protected final List<Command<?>> mElements;

    /**
     * The index the current position while iterating through the list.
     */
    protected int mCurrentIndex;

    /**
     * The name of the class the marker must have to match the search
     * criterion.
     */
    private final String mSearchedClassName;

    /**
     * Creates a new instance using the given list and searched class name.
     *
     * @param elements the list of commands from which markers should be retrieved.
     * @param searchedClassName the name of the class the marker must have to match
     *                          the search criterion.
     */
    AbstractMarkerSearch(List<Command<?>> elements, String searchedClassName)
    {
        mElements = elements;
        mSearchedClassName = searchedClassName;
    }

    /**
     * Initializes the index before the iteration.
     */
    abstract void initIndex();

    /**
     * Moves the index to the next position.
     */
    abstract void moveIndex();

    //------------------------------------------------------------------------
    // Methods of interface SearchStrategy

    /* (non-Javadoc)
     * Implements the interface. Sets the start position using initIndex()
     * and moves through the list by means of moveIndex().
     *
     * @see SearchStrategy#search()
     * @see #initIndex()
     * @see #moveIndex()
     */
    @Override
    public MarkerCommand[] search()
    {
        // initIndex runs on every call, so a reused instance restarts from the subclass's start
        // position instead of where the last search stopped.
        initIndex();
        MarkerCommand evaluated;
        // next() skips non-marker commands and returns null once the index leaves the valid range,
        // which ends the loop.
        while ((evaluated = next()) != null)
        {
            if (match(evaluated))
            {
                // Only the first match in iteration order is returned. Whether that is the first
                // or last one in the list depends on the direction of moveIndex.
                return new MarkerCommand[]{evaluated};
            }
            // Without advancing past a non-matching marker, next() would return the same marker
            // again and the loop would never end.
            moveIndex();
        }

        // No match, including an empty list, yields null rather than an empty array.
        return null;
    }

    /**
     * Tests whether the given marker matches the the search criteria
     * (which is the class name (as packaged notation) in this class).
     *
     * @param evaluated marker to evaluate
     *
     * @return true if the marker matches the search criteria, false otherwise.
     */
    boolean match(MarkerCommand evaluated)
    {
        // Names are compared exactly and case-sensitively. A marker whose getName() returns null
        // throws a NullPointerException here.
        return evaluated.getName().equals(mSearchedClassName);
    }

    /**
     * Returns the next command that should be evaluated for searching a marker
     * of the expected class. For retrieving the command that should be evaluated
     * next, it simply moves through the list of elements by using the index value
     * set in initIndex() and moving the index value by means of moveIndex().<p>
     * If there are further nodes in the list, the next node that is contained
     * is returned.
     *
     * @return the next node that should be evaluated, otherwise null.
     */
    MarkerCommand next()
    {
        while(isValidIndex())
        {
            // isValidIndex has already checked the index, so this get stays within the list.
            Command<?> contentMarker = mElements.get(mCurrentIndex);
            if (contentMarker instanceof MarkerCommand)
            {
                return (MarkerCommand) contentMarker;
            }
            moveIndex();
        }

        return null;
    }

    /**
     * Tests whether the current index is in a valid range, that means
     * currentIndex > -1 and currentIndex < list size.
     *
     * @return true if the current index is valid, false otherwise.
     */
    protected boolean isValidIndex()
    {
        // The lower bound lets a backward walk stop after index 0. For example, with size 3 the
        // indices 2, 1 and 0 are visited, then -1 ends the walk.
        return mCurrentIndex > -1 && mCurrentIndex < mElements.size();
    }
}
