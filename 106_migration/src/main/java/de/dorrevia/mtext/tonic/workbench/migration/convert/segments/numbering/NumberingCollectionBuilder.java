/*
 * Groups converted numbering states into numbering segments, whose levels share one reference ID,
 * and later builds them all into a container part. buildNumbering is called once per numbered
 * state in document order. It keeps one open segment and closes it when a state has no bullet,
 * when a level already in the segment differs, or when a bullet value is given. Each segment is
 * recorded in an insertion-ordered set when it is created, so build emits segments in creation
 * order.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;

import java.util.LinkedHashSet;
import java.util.Set;

public class NumberingCollectionBuilder
{

    //-- Class Fields ------------------------------------

    private static final Log LOG = LogFactory.getLog( NumberingCollectionBuilder.class );



    //-- Fields ------------------------------------------

    private ConversionReport mReport;

    /**
     * Insertion order keeps segments in the order they were opened.
     */
    private Set<NumberingSegment> mNumberingSegments;

    /**
     * Segment currently receiving levels; null when none is open, so the next numbered state opens
     * a new one.
     */
    private NumberingSegment mNumberingSegment = null;



    //-- Operations ----------------------------------------

    public NumberingCollectionBuilder( ConversionReport report )
    {
        mNumberingSegments = new LinkedHashSet<>();
        mReport = report;
    }



    /**
     * Converts and adds a numbering state to a numbering segment and return the reference.
     * 
     * @param numberingState numbering state
     * @return converted and stored numbering reference
     */
    public NumberingRef buildNumbering( final NumberingState numberingState )
    {
        // A state with no bullet ends the current list: the open segment is closed and null is
        // returned, so the next numbered state starts a fresh segment.
        if ( numberingState.mBulletType == BulletType.NONE )
        {
            // skip with no-list
            flushExistingNumberingSegment();
            LOG.warn( String.format( "Skipping NumberingState due to BulletType.NONE: %s", numberingState ) );
            return null;
        }

        final NumberingLevelBuilder numberingLevelBuilder = NumberingLevelBuilder.fromNumberingState(
            numberingState,
            mReport );

        if ( mNumberingSegment != null )
        {
            // check if numbering segment already contains the level
            final NumberingLevelBuilder existingLevelBuilder = this.mNumberingSegment.get( numberingLevelBuilder.getLevel() );

            if ( existingLevelBuilder != null )
            {
                // Example: level 1 is already in the open segment and a new level 1 arrives with
                // other settings or with a bullet value. The segment is closed and the level goes
                // into a new segment with its own ID. An equal level without a bullet value reuses
                // the segment.
                if ( !existingLevelBuilder.equals( numberingLevelBuilder ) || numberingState.mBulletValue != null )
                {
                    flushExistingNumberingSegment();
                }
            }
        }

        NumberingSegment targetNumberingSegment = getNewOrExistingNumberingSegment();

        targetNumberingSegment.add( numberingLevelBuilder );

        // The reference pairs the segment's ID with the level, so paragraphs of one list share an
        // ID.
        return new NumberingRef( targetNumberingSegment.getReferenceID(), numberingLevelBuilder.getLevel() );
    }



    /**
     * Clearing the field, not the set, is what makes the next call open a new segment.
     */
    private void flushExistingNumberingSegment()
    {
        if ( mNumberingSegment != null )
        {
            LOG.debug( String.format( "Closing existing NumberingSegment: %s", mNumberingSegment ) );
            mNumberingSegments.add( mNumberingSegment );
            mNumberingSegment = null;
        }
    }



    private NumberingSegment getNewOrExistingNumberingSegment()
    {
        if ( mNumberingSegment == null )
        {
            LOG.debug( "Processing> Creating new NumberingSegment" );
            mNumberingSegment = new NumberingSegment();
            mNumberingSegments.add( mNumberingSegment );
        }

        return mNumberingSegment;
    }



    /**
     * Builds numbering definitions.
     * 
     * @param parentContainerPart part to contain build numberings.
     */
    public void build( final ContainerPart parentContainerPart )
    {
        // build + add all numbering definitions
        for ( final NumberingSegment numberingSegment : mNumberingSegments )
        {
            // Segments created after this loop runs are not built, so call this after the last
            // buildNumbering.
            numberingSegment.build( parentContainerPart );
        }
    }

}
