package de.dorrevia.mtext.tonic.format.marker;

import de.dorrevia.mtext.tonic.format.command.Command;
import de.dorrevia.mtext.tonic.format.command.line.MarkerRefCommand;

import java.util.List;

/**
 * Search strategy to find and return multiple markers but only that ones, which are before a
 * given marker command.
 *
 */
class AllBeforeMarkerSearchStrategy extends AbstractMultipleMarkerSearch
{
    /**
     * Field initializers run after the super constructor has returned, so state set there is
     * available here. The bound is exclusive, so the command at this index is never searched.
     */
    private final int mEndIndex = this.getMarkerRefIndex();

    /**
     * Constructor.
     *
     * @param elements the elements to search in
     * @param retrieveMarker the marker command which is used as search delimiter
     */
    AllBeforeMarkerSearchStrategy( final List<Command<?>> elements, final MarkerRefCommand retrieveMarker )
    {
        super( elements, retrieveMarker );
    }

    @Override
    void initIndex()
    {
        mCurrentIndex = 0;
    }

    @Override
    void moveIndex()
    {
        mCurrentIndex++;
    }

    @Override
    @SuppressWarnings( "RedundantIfStatement" )
    protected boolean isValidIndex()
    {
        // Only an upper bound is checked because the index starts at 0 and only grows.
        if( mCurrentIndex < mEndIndex )
        {
            return true;
        }

        return false;
    }
}
