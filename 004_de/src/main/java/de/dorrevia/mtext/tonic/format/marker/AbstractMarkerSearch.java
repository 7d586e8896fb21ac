package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.MarkerCommand;

import java.util.List;

/**
 * Finds the first marker command whose name equals the searched class name. Subclasses set the
 * start point and direction through initIndex and moveIndex.
 */
abstract class AbstractMarkerSearch implements SearchStrategy<MarkerCommand>
{
    protected final List<Command<?>> mElements;
    protected int mCurrentIndex;
    private final String mSearchedClassName;

    /**
     * Constructor.
     *
     * @param elements the elements to search in
     * @param searchedClassName the marker class to be searched
     */
    AbstractMarkerSearch( final List<Command<?>> elements, final String searchedClassName )
    {
        mElements = elements;
        mSearchedClassName = searchedClassName;
    }

    @Override
    public MarkerCommand[] search()
    {
        MarkerCommand evaluated;

        initIndex();
        // next() moves past non-marker commands itself, so the moveIndex below is only needed for
        // a marker that does not match. Without it the loop would test the same marker forever.
        while( ( evaluated = next() ) != null )
        {
            if( match( evaluated ) )
            {
                return new MarkerCommand[]{ evaluated };
            }
            moveIndex();
        }

        // Returns null rather than an empty array when nothing matches, including for an empty
        // element list.
        return null;
    }

    /**
     * Initialize current index
     */
    abstract void initIndex();

    /**
     * Increments/decrements the index - forward or backward
     */
    abstract void moveIndex();

    /**
     * Helper method to determine if the found marker matches to the searched one.
     *
     * @param evaluated marker to be checked
     *
     * @return true if match, otherwise false
     */
    boolean match( final MarkerCommand evaluated )
    {
        // Exact, case-sensitive comparison. getName() must not return null.
        return evaluated.getName().equals(mSearchedClassName);
    }

    /**
     * Provide the next element to be evaluated; if there are no more elements null will be
     * returned. Elements which are no marker commands are skipped by moving the current index.
     *
     * @return the next element or null, if there are no more elements or no one matching the
     * constraints.
     */
    MarkerCommand next()
    {
        while( isValidIndex() )
        {
            final Command<?> contentMarker = mElements.get( mCurrentIndex );
            if( contentMarker instanceof MarkerCommand )
            {
                return (MarkerCommand)contentMarker;
            }
            moveIndex();
        }

        return null;
    }

    @SuppressWarnings( "RedundantIfStatement" )
    protected boolean isValidIndex()
    {
        // Checks both bounds so that forward (up to size) and backward (down to -1) searches both
        // stop.
        if( mCurrentIndex > -1 && mCurrentIndex < mElements.size() )
        {
            return true;
        }

        return false;
    }
}
