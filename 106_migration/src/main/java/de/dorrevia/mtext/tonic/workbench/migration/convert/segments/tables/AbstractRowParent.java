/*
 * Holds the row currently being filled and the list of finished rows. The current row is created
 * lazily and moves into the list only on flush, so a row that is never flushed is never built by
 * subclasses.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractRowParent implements RowParent
{
    protected RowSegment mRowSegment;
    protected List<RowSegment> mRowSegments = new ArrayList<>();

    @Override
    public RowSegment getNewOrExistingRowSegment() 
    {
        if(mRowSegment == null)
        {
            mRowSegment = new RowSegment();
        }

        return mRowSegment;
    }

    @Override
    public void flushExistingRowSegment()
    {
        if(mRowSegment != null)
        {
            mRowSegments.add(mRowSegment);
        }

        // Always cleared, even when nothing was open, so the next get call starts a fresh row.
        mRowSegment = null;
    }

    @Override
    abstract public RowParent getParent();
}
