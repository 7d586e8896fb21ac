/*
 * Counts, per PartRef, how many times a visit has stepped to the next dynamic part, handing out
 * the indexes 0, 1, 2 and so on. Backups share the count map with the object they came from, and
 * whichever of them changes it first works on its own copy.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

import java.util.HashMap;
import java.util.Map;

public class CountingVisitorSupport extends PartRef.VisitorSupport {

    /**
     * True while mLastVisitedDynamicPart may also be held by a backup or by the object a backup
     * came from.
     */
    private boolean mCopyOnChange;
    private Map<PartRef, Integer> mLastVisitedDynamicPart;

    public CountingVisitorSupport() {
        this(false);
    }

    public CountingVisitorSupport(boolean visitAllDynamicParts) {
        super(visitAllDynamicParts);
        mLastVisitedDynamicPart = new HashMap<PartRef, Integer>();
    }

    private CountingVisitorSupport(boolean visitAllDynamicParts, Map<PartRef, Integer> lastVisitedDynamicPart) {
        super(visitAllDynamicParts);
        mLastVisitedDynamicPart = lastVisitedDynamicPart;
        mCopyOnChange = true;
    }

    /**
     * Returns -1 for a PartRef that has not been counted yet.
     */
    public int getCurrentIndex(PartRef partRef) {
        Integer index = mLastVisitedDynamicPart.get(partRef);
        return index == null ? -1 : index;
    }

    @Override
    public int getNextDynamicPartIndex(PartRef partRef) {
        // the map may be shared with a backup, so copy it before the first change
        if (mCopyOnChange) {
            // The cast holds because every map assigned here is a HashMap or a clone of one.
            mLastVisitedDynamicPart = (Map<PartRef, Integer>) ((HashMap<PartRef, Integer>) mLastVisitedDynamicPart).clone();
            mCopyOnChange = false;
        }

        Integer index = mLastVisitedDynamicPart.get(partRef);
        if (index == null) {
            // The first call for a PartRef returns 0 and the second returns 1.
            index = 0;
        } else {
            index++;
        }
        mLastVisitedDynamicPart.put(partRef, index);
        return index;
    }

    @Override
    public CountingVisitorSupport backup() {
        // Both objects now share one map, so both are marked to copy it before they change it.
        mCopyOnChange = true;
        return new CountingVisitorSupport(isVisitAllDynamicParts(), mLastVisitedDynamicPart);
    }

    @Override
    public void restore(PartRef.VisitorSupport backup) {
        super.restore(backup);
        if (backup instanceof CountingVisitorSupport) {
            mCopyOnChange = true;
            // The backup's map is now shared again, so the next change copies it and the backup
            // stays unchanged.
            mLastVisitedDynamicPart = ((CountingVisitorSupport) backup).mLastVisitedDynamicPart;
        }
        else {
            // A backup that is not a CountingVisitorSupport has no counts, so counting starts
            // over.
            mLastVisitedDynamicPart = new HashMap<PartRef, Integer>();
            mCopyOnChange = false;
        }
    }
}
