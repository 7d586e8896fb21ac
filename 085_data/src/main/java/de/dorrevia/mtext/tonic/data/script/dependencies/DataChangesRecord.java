/*
 * Keeps a numbered window of the 100 most recent change contexts, so a dependency entry checks
 * only the changes it has not yet seen. Ids start at 1 and rise by one on each add, and
 * mFirstChangeId is the oldest id still held.
 */
package de.dorrevia.mtext.tonic.data.script.dependencies;

import java.util.LinkedHashMap;
import java.util.function.Predicate;

public class DataChangesRecord {
    private static final int MAX_SIZE = 100;

    /**
     * The class is inner rather than static because eviction must advance the outer
     * mFirstChangeId. LinkedHashMap calls this method after each put.
     */
    private class Map extends LinkedHashMap<Integer, DataChangeContext> {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<Integer, DataChangeContext> eldest) {
            if (size() > MAX_SIZE) {
                // For example, the 101st add evicts id 1, and the first retained id becomes 2.
                mFirstChangeId = eldest.getKey() + 1;
                return true;
            } else {
                return false;
            }
        }
    }

    private int mFirstChangeId;
    private int mLastChangeId;
    private final Map mMap = new Map();

    public DataChangesRecord() {
    }

    public void add(DataChangeContext change) {
        if (mFirstChangeId == 0) {
            mFirstChangeId = 1;  // id '0' denotes nothing seen by a 'Dependencies' instance.
        }
        mMap.put(++mLastChangeId, change);
    }

    public boolean interferes(int lastSeenChangeId, Predicate<DataChangeContext> interferenceCheck) {
        // With a first id of 2, a caller that last saw 0 needs id 1, which is gone, so
        // interference is assumed. Before any add both ids are 0 and the loop is empty, which
        // gives false.
        if (lastSeenChangeId + 1 < mFirstChangeId) {
            // Some unseen changes were already evicted from the record.
            return true;
        }
        for (int id = lastSeenChangeId + 1; id <= mLastChangeId; ++id) {
            if (interferenceCheck.test(mMap.get(id))) {
                return true;
            }
        }
        return false;
    }

    public int getLastChangeId() {
        return mLastChangeId;
    }

}
