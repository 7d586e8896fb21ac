package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Produces counted indices (base 0) for dynamic parts.
 * Copies the index map on change.
 */
public class CountingVisitorSupport extends PartRef.VisitorSupport
{
    /**
     * The last index handed out for each part ref. It may be shared with a backup until the next
     * write.
     */
    private Map<PartRef, Integer> mLastVisitedDynamicPart;
    /**
     * True while the map may be shared with another instance, in which case the next write clones
     * it first.
     */
    private boolean mCopyOnChange;


    public CountingVisitorSupport()
    {
        this(false);
    }


    public CountingVisitorSupport(boolean visitAllDynamicParts)
    {
        super(visitAllDynamicParts);

        mLastVisitedDynamicPart = new HashMap<PartRef, Integer>();
    }


    private CountingVisitorSupport(boolean visitAllDynamicParts, Map<PartRef, Integer> lastVisitedDynamicParts)
    {
        super(visitAllDynamicParts);
        mLastVisitedDynamicPart = lastVisitedDynamicParts;
        // A backup shares the map it was taken from and copies it before writing.
        mCopyOnChange = true;
    }


    /**
     * Get the current index for the specified part ref. If no index is available for
     * the specified part ref -1 will be returned.
     *
     * @param partRef The part ref.
     * @return The current index or -1 if no index is available.
     */
    public int getCurrentIndex(PartRef partRef)
    {
        Integer index = mLastVisitedDynamicPart.get(partRef);

        return index == null ? -1 : index;
    }


    /**
     * Returns 0 on the first call for a part ref, then 1, 2 and so on. getCurrentIndex then
     * returns that same value.
     */
    public int getNextDynamicPartIndex(PartRef partRef)
    {
        if(mCopyOnChange)
        {
            //noinspection unchecked
            mLastVisitedDynamicPart =
                (Map<PartRef, Integer>)((HashMap<PartRef, Integer>)mLastVisitedDynamicPart).clone();
            mCopyOnChange = false;
        }

        Integer index = mLastVisitedDynamicPart.get(partRef);
        if(index == null)
        {
            index = 0;
        }
        else
        {
            index++;
        }
        mLastVisitedDynamicPart.put(partRef, index);

        return index;
    }


    public CountingVisitorSupport backup()
    {
        // Both sides now treat the map as shared, so whichever writes first copies it. The backup
        // keeps the counts as they are now.
        mCopyOnChange = true;
        return new CountingVisitorSupport(isVisitAllDynamicParts(), mLastVisitedDynamicPart);
    }


    public void restore(PartRef.VisitorSupport backup)
    {
        super.restore(backup);

        if(backup instanceof CountingVisitorSupport)
        {
            mCopyOnChange = true;
            // Adopts the backup's map but copies it before the next write, so the same backup can
            // be restored again.
            mLastVisitedDynamicPart = ((CountingVisitorSupport)backup).mLastVisitedDynamicPart;
        }
        else
        {
            // A backup of any other type resets all counts.
            mLastVisitedDynamicPart = new HashMap<PartRef, Integer>();
            mCopyOnChange = false;
        }
    }
}
