package de.dorrevia.mtext.tonic.utils.shared;

/**
* This class can generate new incremental IDs. This class stores a counter and
* each time a new value is requested, it increments this value
*
*/
public class IdGenerator {

    /**
     * Starts at 0, so the first id issued is 1.
     */
    private long mIdCounter;

    protected IdGenerator(long idCounter) {
        mIdCounter = idCounter;
    }

    public IdGenerator() {
    }

    @Override
    public IdGenerator clone() {
        return new IdGenerator(mIdCounter);
    }

    public synchronized long getIncrementedId() {
        ++mIdCounter;
        return mIdCounter;
    }

    /**
     * Resets the internal counter and therefore any new IDs start with 1 again.
     */
    public void resetCounter() {
        mIdCounter = 0;
    }
}
